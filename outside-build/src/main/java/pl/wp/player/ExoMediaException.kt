/*
 * Player media error, built from a cause or a fixed default message.
 */
package pl.wp.player

internal class ExoMediaException : WPPlayerException {
    constructor(error: Throwable) : super(error)

    constructor() : super("Exo media error.")
}
