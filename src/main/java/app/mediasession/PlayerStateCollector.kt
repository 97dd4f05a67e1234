package app.mediasession

internal class PlayerStateCollector(
    private val viewModel: PlaybackSyncViewModel,
) {
    /**
     * Returns whatever stationRepository.start() returns once that call completes.
     */
    internal suspend operator fun invoke(scope: kotlinx.coroutines.CoroutineScope) =
        viewModel.stationRepository.start()
}
