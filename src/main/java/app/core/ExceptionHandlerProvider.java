package app.core;

import android.content.Context;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineExceptionHandler;

/**
 * Called on every exceptionHandler() use. Nothing caches the CoroutineExceptionHandler that AppModule returns.
 */
public abstract class ExceptionHandlerProvider implements Provider {
  public static CoroutineExceptionHandler create(AppModule module, Context context, CoroutineScope lifecycleScope) {
    return Preconditions.checkNotNullFromProvides(
        module.provideExceptionHandler(context, lifecycleScope));
  }
}
