package pl.wp.player.model

import pl.wp.player.model.ads.Advertisement

data class AdsInfo(
    val segmentCount: Int, // liczba segmentów video
    val playedSegmentCount: Int, // liczba przewiniętych segmentów, czyli takich, które są w buforze (backAdsCount?)
    val remainingSegmentCount: Int, // liczba segmentów do końca filmu
    val availableAds: List<Advertisement>,
    val cappingUrl: String? = null // dostarcza ewentualny link do cappingu. Capping nie musi być ustalony od razu po nadejściu AdsInfo.
) {

    fun getRemainingAdsCount(currentAd: Advertisement?) = getRemainingAds(currentAd).size

    /**
     * Takes ads in list order while the current ad's segments plus the running total still fit in
     * remainingSegmentCount. It stops at the first ad that overflows, so smaller ads after it are
     * never counted.
     */
    private fun getRemainingAds(currentAd: Advertisement?): List<Advertisement> {
        // A null current ad counts as zero segments. E.g. remaining 5, current 2, ads of 1, 2, 1
        // segments: totals 3, 5, 6, so two ads.
        val currentSegmentCount = currentAd?.segmentCount ?: 0
        return availableAds.run {
            val segmentsOfRemainingAds = mutableListOf<Advertisement>()
            var adsSegmentCount = 0
            for (advertisement in this) {
                adsSegmentCount += advertisement.segmentCount

                // reklama, która lezy w remaining segments, ale odpala się przed current ad
                if (currentSegmentCount + adsSegmentCount > remainingSegmentCount)
                    break

                segmentsOfRemainingAds.add(advertisement)
            }
            segmentsOfRemainingAds
        }
    }
}
