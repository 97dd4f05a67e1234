/*
 * Builds the analytics IdentityProvider by handing the given context and preferences to AppModule
 * and returning its result.
 */
package app.core;

import analytics.IdentityProvider;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Supplies the IdentityProvider for id 10. checkProvidesNotNull is applied to AppModule's result.
 */
public abstract class AnalyticsIdProviderFactory implements Provider {
  public static IdentityProvider create(AppModule module, Context context,
      SharedPreferences preferences) {
    // A null from the module throws here at once instead of reaching the caller.
    return Preconditions.checkNotNullFromProvides(
        module.provideAnalyticsIdProvider(context, preferences));
  }
}
