/*
 * Error whose message carries the numeric manifest error id; data-class equality compares that id.
 */
package pl.wp.player

internal data class ManifestException(val errorId: Int) : WPPlayerException(message = "Manifest returned $errorId")
