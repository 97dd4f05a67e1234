/*
 * Returns AppModule's SharedPreferences for the context and rejects a null result with
 * NullPointerException. Nothing here caches it.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

public abstract class PreferencesProvider implements Provider {
  public static SharedPreferences create(AppModule module, Context context) {
    return Preconditions.checkNotNullFromProvides(module.provideSingularPrefs(context));
  }
}
