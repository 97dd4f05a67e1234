/*
 * Tracks screen views; each AppView value holds the AnalyticsScreenEvent paired with that screen,
 * built from a fixed screen name.
 */
package pl.wp.android.openfm.framework.analytics

import common.modules.app.radio.framework.analytics.AnalyticsScreenEvent

internal interface Analyst {

    fun trackView(appView: AppView)

    enum class AppView(val analyticsScreenEvent: AnalyticsScreenEvent) {
        STATION_LIST(AnalyticsScreenEvent("sg")),
        BIG_PLAYER(AnalyticsScreenEvent("stacja")),
        SEARCH(AnalyticsScreenEvent("search"))
    }
}
