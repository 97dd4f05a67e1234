package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import inject.Preconditions;
import inject.Provider;

/**
 * Nothing caches this result, so each preferences() call reaches AppModule again.
 */
public abstract class PreferencesProvider implements Provider {
  public static SharedPreferences create(AppModule module, Context context) {
    return (SharedPreferences) Preconditions.checkProvidesNotNull(module.provideSingularPrefs(context));
  }
}
