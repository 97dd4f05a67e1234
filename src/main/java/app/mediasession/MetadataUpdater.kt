/*
 * Parses a raw metadata string into the player state, skips input that isEmptyValue rejects, and
 * reports parse or update failures to Sentry instead of throwing.
 */
package app.mediasession

import io.sentry.Sentry

internal class MetadataUpdater(
    private val viewModel: UberController,
) {
    internal suspend operator fun invoke(raw: String) {
        if (raw.isEmptyValue()) return
        try {
            val metadata = viewModel.json.parseMetadata(raw)
            viewModel.playerState.value = viewModel.playerState.value.copy(metadata = metadata)
        } catch (e: Exception) {
            Sentry.captureException(e)
        }
    }
}
