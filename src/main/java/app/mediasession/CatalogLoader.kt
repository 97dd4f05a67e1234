package app.mediasession

internal class CatalogLoader(
    private val viewModel: UberController,
) {
    /**
     * Loads the station catalog and returns whether stations are available.
     */
    internal suspend operator fun invoke(scope: kotlinx.coroutines.CoroutineScope) =
        viewModel.stationRepository.refreshCatalog()
}
