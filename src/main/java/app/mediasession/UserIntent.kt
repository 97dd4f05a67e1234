/*
 * Sealed UserIntent hierarchy whose UserIntents case carries one PlaybackCommand.
 */
package app.mediasession

import app.jalrevik.PlaybackCommand

public sealed class UserIntent {
    public data class UserIntents(
        public val userIntent: PlaybackCommand,
    ) : UserIntent()
}
