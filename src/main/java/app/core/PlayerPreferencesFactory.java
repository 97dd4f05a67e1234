package app.core;

import analytics.IdentityProvider;

import android.content.Context;
import android.content.SharedPreferences;

import inject.Preconditions;
import inject.Provider;

/**
 * Supplies the IdentityProvider for id 10. checkProvidesNotNull is applied to AppModule's result.
 */
public abstract class PlayerPreferencesFactory implements Provider {
  public static IdentityProvider create(AppModule module, Context context,
      SharedPreferences preferences) {
    return (IdentityProvider) Preconditions.checkProvidesNotNull(
        module.provideAnalyticsIdProvider(context, preferences));
  }
}
