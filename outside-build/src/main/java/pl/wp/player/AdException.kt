/*
 * Ad-related player error, built either around a cause or from a plain message.
 */
package pl.wp.player

internal open class AdException : WPPlayerException {
    constructor(error: Throwable) : super(error)

    constructor(message: String) : super(message)
}
