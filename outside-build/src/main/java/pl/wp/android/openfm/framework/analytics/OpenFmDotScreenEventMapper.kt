/*
 * Turns analytics screen events into AnalyticsEvent records that also carry the advert id, Wi-Fi
 * state, app version and device details. Any other Scriptorium event maps to null. The advert id
 * is fetched on first use and cached, while connection, tablet flag and version are read again on
 * every mapped event.
 */
package pl.wp.android.openfm.framework.analytics

import common.modules.app.radio.ads.AdvertIdProvider
import common.modules.app.radio.domain.adapters.system.device.DeviceInfo
import common.modules.app.radio.framework.analytics.AnalyticsScreenEvent
import common.modules.app.radio.framework.appinfo.AppInfo
import common.modules.stats.mapping.EventMapper
import common.modules.stats.mapping.events.AnalyticsEvent
import pl.wp.android.openfm.domain.adapters.system.network.Connection
import pl.wp.scriptorium.Scriptorium

class OpenFmDotScreenEventMapper(
    private val getAdvertId: AdvertIdProvider,
    private val connection: Connection,
    private val appInfo: AppInfo,
    private val deviceInfo: DeviceInfo
) : EventMapper {

    private val appKey: String = "app_openfm_android"
    private val missingAdvertId: String = ""

    // Read once and blocking; the empty string stands in when the id can't be read.
    private val advertId: String by lazy {
        // The first map call to reach this pays the blocking wait on its own thread, and the value
        // then stays fixed for the mapper's life.
        getAdvertId().onErrorReturnItem(missingAdvertId).blockingGet()
    }

    override fun map(event: Scriptorium.Event): AnalyticsEvent? =
        if (event is AnalyticsScreenEvent) {
            // MOBILE and OTHER both give isWifi false, and a null versionName falls back to 1.0.0.
            AnalyticsEvent(
                appKey = appKey,
                advertId = advertId,
                isWifi = connection.type == Connection.Type.WIFI,
                deviceType = if (deviceInfo.isTablet) "tablet" else "smartfon",
                appVersion = appInfo.versionName ?: "1.0.0",
                viewId = event.screenName,
                deviceManufacturer = deviceInfo.manufacturer,
                deviceModel = deviceInfo.model,
                osVersion = deviceInfo.osVersion
            )
        } else {
            // Every non-screen event ends here.
            null
        }
}
