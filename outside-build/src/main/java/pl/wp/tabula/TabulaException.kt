/*
 * Groups placement and ad-loading failures under one sealed exception, so a when over
 * TabulaException can be exhaustive. Each of its four subclasses requires a message and always
 * passes a null cause.
 */
package pl.wp.tabula

sealed class TabulaException(
    message: String? = null,
    cause: Throwable? = null
) : Exception(message, cause) {

    class PlacementNotRegisteredException(
        message: String
    ) : TabulaException(message = message, cause = null)

    class IllegalPlacementNameException(
        message: String
    ) : TabulaException(message = message, cause = null)

    class IllegalPlacementTypeException(
        message: String
    ) : TabulaException(message = message, cause = null)

    class FailedToLoadAdException(
        message: String
    ) : TabulaException(message = message, cause = null)
}
