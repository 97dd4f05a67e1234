/*
 * Builds a SessionToken through AppModule from a ComponentName and a context, and throws
 * NullPointerException on a null result. Callers decide whether to cache it, and id 14 in
 * AppComponent does not.
 */
package app.core;

import android.content.ComponentName;
import android.content.Context;

import androidx.media3.session.SessionToken;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

public abstract class SessionTokenProvider implements Provider {
  public static SessionToken create(AppModule module, ComponentName componentName, Context context) {
    return Preconditions.checkNotNullFromProvides(
        module.provideSessionToken(componentName, context));
  }
}
