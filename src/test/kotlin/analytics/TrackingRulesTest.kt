/*
 * Checks the building blocks of listening pixels one at a time, without running the media service.
 * It covers query encoding and request ids in TrackingUtils, the listener id that AppModule
 * provides from shared preferences, and the media.gif fields that MediaGifTracker sends through
 * PixelRequestSender. The tracker's requests are read from the request log of Host.server,
 * counting only those made after the test begins.
 */
package analytics

import app.core.AppModule
import config.HostConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import support.Host

/** The pieces of a listening pixel: query text, request ids, the identity and the media.gif fields. */
@RunWith(RobolectricTestRunner::class)
class TrackingRulesTest {
    /**
     * Config shared by the tracker test; the SN=media field expected in the paused pixel depends
     * on it.
     */
    private val hostConfig = HostConfig("show", "media", "4.5.1", "android", "ua", "", mediaSn = true, showSrv = false)

    @Test
    fun queriesDropEmptyValuesAndEncodeTheRest() {
        // "b" is null and "d" is blank, so both are dropped. The space is encoded as %20, not +,
        // and & becomes %26 so it cannot end the value early.
        assertEquals("a=1&c=x%20y%26z", TrackingUtils.buildQuery("a" to "1", "b" to null, "c" to "x y&z", "d" to " "))
        // A request id is "r" followed by exactly ten digits.
        assertTrue(TrackingUtils.generateRequestId().matches(Regex("r\\d{10}")))
    }

    @Test
    fun theListenerIdIsTrimmedAndBlankMeansNone() {
        // A separate preferences file keeps ids stored by other tests out of this check.
        val preferences = Host.app.getSharedPreferences("identity-test", 0)
        val identity = AppModule().provideAnalyticsIdProvider(Host.app, preferences)
        assertNull(identity.getUserId())
        preferences.edit().putString("android_auto_analytics_user_id", "  ").apply()
        assertNull(identity.getUserId())
        preferences.edit().putString("android_auto_analytics_user_id", " id-1 ").apply()
        assertEquals("id-1", identity.getUserId())
    }

    @Test
    fun mediaPixelsClampNegativeTimesAndMarkOnlyLiveStreams() = runBlocking {
        val tracker = MediaGifTracker(hostConfig, PixelRequestSender("ua"))
        val before = Host.server.requests(".gif").size
        val source = AndroidAutoPlaybackSource("7", "seven", "Seven", null, null, "http://x/s", "vod", null)

        // -5 ms is clamped to mtm=0. The pause pixel for the "vod" source carries mc=1 and no mtt,
        // although an interval is passed.
        tracker.sendEvent(MediaGifTracker.Event.PAUSE, source, materialTimeMs = -5, intervalMs = 1_500, contentId = "ID")
        // 61_000 ms becomes mtm=61, so times are sent in whole seconds. The live stream type gives
        // mc=0, and the -1 interval is sent unchanged as mtt=-1.
        tracker.sendEvent(MediaGifTracker.Event.HEARTBEAT, source.copy(streamType = "live"), materialTimeMs = 61_000, intervalMs = -1, contentId = "ID")

        // Destructuring takes the first two .gif requests made after the snapshot, in the order
        // they were sent.
        val (paused, heartbeat) = Host.server.requests(".gif").drop(before)
        listOf("SN=media", "dt=b", "mco=ID", "mc=1&", "mtm=0&", "mid=7ofm").forEach { assertTrue(it, it in paused) }
        assertFalse("mtt=" in paused)
        listOf("dt=m", "mc=0&", "mtm=61&", "mtt=-1").forEach { assertTrue(it, it in heartbeat) }
    }
}
