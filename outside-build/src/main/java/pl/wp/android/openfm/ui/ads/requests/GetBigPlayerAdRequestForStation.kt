package pl.wp.android.openfm.ui.ads.requests

import pl.wp.android.openfm.ui.ads.tabula.AdPlacements
import shared.app.main.feature.ui.ads.AdRequest
import shared.app.main.feature.ui.ads.requests.PlayerSettingsStore

/**
 * stationId is fixed per instance, so targeting another station takes a new instance.
 */
class GetBigPlayerAdRequestForStation(
    private val playerSettingsStore : PlayerSettingsStore,
    private val stationId : Int
) : (() -> AdRequest) {

    // The placement gets the station id as custom targeting under the store's key
    override fun invoke() = AdRequest(
        adPlacement = AdPlacements.BIG_PLAYER_RECTANGLE.placement.copy(
            customTargeting = mapOf(playerSettingsStore.stationIdKey to listOf(stationId.toString()))
        )
    )
}
