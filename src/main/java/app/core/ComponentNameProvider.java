/*
 * Supplies AppModule's ComponentName for the given context. A null result from the module throws
 * NullPointerException.
 */
package app.core;

import android.content.ComponentName;
import android.content.Context;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

public abstract class ComponentNameProvider implements Provider {
  public static ComponentName create(AppModule module, Context context) {
    return Preconditions.checkNotNullFromProvides(module.provideComponentName(context));
  }
}
