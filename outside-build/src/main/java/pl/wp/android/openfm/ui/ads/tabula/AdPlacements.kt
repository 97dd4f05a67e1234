/*
 * Maps each ad slot in the app to an AdPlacement that holds a placement id string and an AdType.
 * Callers reach that model through the placement property of the chosen constant.
 */
package pl.wp.android.openfm.ui.ads.tabula

import app.radio.ads.placement.AdPlacement
import app.radio.ads.placement.AdType

/**
 * Enum with AdPlacement models initialization.
 */
enum class AdPlacements(val placement: AdPlacement) {

    BANNER(
        AdPlacement(
            "banner_x03",
            AdType.Banner
        )
    ),
    INTERSTITIAL(
        AdPlacement(
            "interstitial_x10",
            AdType.Interstitial
        )
    ),
    /**
     * Five constants share AdType.Rectangle, so only their id strings tell these slots apart.
     */
    BIG_PLAYER_RECTANGLE(
        AdPlacement(
            "rectangle_x05",
            AdType.Rectangle
        )
    ),
    RECOMMENDED_GROUP_RECTANGLE(
        AdPlacement(
            "rectangle_x11",
            AdType.Rectangle
        )
    ),
    PARTY_GROUP_RECTANGLE(
        AdPlacement(
            "rectangle_x12",
            AdType.Rectangle
        )
    ),
    POP_GROUP_RECTANGLE(
        AdPlacement(
            "rectangle_x13",
            AdType.Rectangle
        )
    ),
    HIP_HOP_GROUP_RECTANGLE(
        AdPlacement(
            "rectangle_x14",
            AdType.Rectangle
        )
    )
}
