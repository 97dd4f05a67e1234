/*
 * Adds and reads suppressed exceptions through Throwable methods found by reflection. When a
 * method is not found, adding does nothing and reading returns an empty list. Subclasses may
 * override each operation.
 */
package app.suppression

import app.strategy.DefaultSuppressionStrategy
import app.strategy.SuppressionStrategy

abstract class ThrowableSuppressionHelper {
  open fun addSuppressed(cause: Throwable, exception: Throwable) {
    Reflection.addSuppressedMethod?.invoke(cause, exception)
  }

  open fun createStrategy(): SuppressionStrategy = DefaultSuppressionStrategy()

  /**
   * The reflected result is cast to Array<Throwable> and wrapped as a list.
   */
  open fun getSuppressed(exception: Throwable): List<Throwable> =
    Reflection.getSuppressedMethod?.invoke(exception)
      ?.let { (it as Array<Throwable>).asList() }
      ?: emptyList<Throwable>()

  private object Reflection {
    // The lookups run once, when Reflection is first used; null means no match.
    internal val addSuppressedMethod = Throwable::class.java.methods.firstOrNull { method ->
      method.name == "addSuppressed" && method.parameterTypes.singleOrNull() == Throwable::class.java
    }

    internal val getSuppressedMethod = Throwable::class.java.methods.firstOrNull { method ->
      method.name == "getSuppressed"
    }
  }
}
