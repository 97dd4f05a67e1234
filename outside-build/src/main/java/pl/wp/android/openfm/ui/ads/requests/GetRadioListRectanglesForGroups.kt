/*
 * Pairs four radio list groups from the mapper with ad requests for each group's rectangle
 * placement. Each call builds a new list of fresh requests and reads the mapper's sections at that
 * moment.
 */
package pl.wp.android.openfm.ui.ads.requests

import pl.wp.android.openfm.ui.ads.tabula.AdPlacements
import shared.app.main.feature.ui.ads.AdRequest
import shared.app.main.feature.ui.ads.requests.RadioListRectangle
import shared.app.main.feature.ui.ads.requests.RadioUiMapper

class GetRadioListRectanglesForGroups(
    private val radioUiMapper : RadioUiMapper
) : (() -> List<RadioListRectangle>) {

    /**
     * The order is fixed as recommended, party, pop, then hip hop, and each section is matched
     * with the placement of the same name.
     */
    override fun invoke() = listOf(
        RadioListRectangle(
            adRequest = AdRequest(
                adPlacement = AdPlacements.RECOMMENDED_GROUP_RECTANGLE.placement
            ),
            radioUiMapperGroup = radioUiMapper.recommendedSection
        ),
        RadioListRectangle(
            adRequest = AdRequest(
                adPlacement = AdPlacements.PARTY_GROUP_RECTANGLE.placement
            ),
            radioUiMapperGroup = radioUiMapper.partySection
        ),
        RadioListRectangle(
            adRequest = AdRequest(
                adPlacement = AdPlacements.POP_GROUP_RECTANGLE.placement
            ),
            radioUiMapperGroup = radioUiMapper.popSection
        ),
        RadioListRectangle(
            adRequest = AdRequest(
                adPlacement = AdPlacements.HIP_HOP_GROUP_RECTANGLE.placement
            ),
            radioUiMapperGroup = radioUiMapper.hipHopSection
        )
    )
}
