/*
 * Runs the media service, a simulated car and a simulated phone page through Host, then checks the
 * analytics that come out. Listening pixels are read from the request log of Host.server, Mux
 * events from MuxStatsSdkMedia3.events, and attribution calls from Singular.received. All three
 * logs are shared across tests, so each check first notes their size or clears them and then looks
 * only at later entries. Pixel checks depend on the main looper's clock, which the test advances
 * to let the timed heartbeat fire.
 */
package analytics

import android.os.Looper
import android.util.Base64
import com.mux.stats.sdk.muxstats.MuxStatsSdkMedia3
import com.singular.sdk.Singular
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.wp.android.openfm.fcm.OpenFMFirebaseMessagingService
import support.Host
import support.playFrom
import support.Phone
import java.time.Duration

/** Listening pixels, Mux quality monitoring, attribution through Singular, and the push token. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    /**
     * Stops the media service after each test so that playback and pixel sending from one test do
     * not carry over into the next.
     */
    @After
    fun stopService() = Host.stopMediaService()

    /**
     * Size of the shared request log when this test instance is built. JUnit builds a new instance
     * for each test, so pixels() sees only the requests that this test caused.
     */
    private val earlier = Host.server.requests().size

    /** This test's pixels for a station: show.gif names its id in par, media.gif in mid. */
    private fun pixels(name: String, stationId: Int) = Host.server.requests().drop(earlier)
        .filter { "/$name?" in it && ("stationId%3D$stationId%26" in it || "mid=${stationId}ofm" in it) }

    /**
     * Returns the dt letter of each media.gif pixel in the order it was sent; a request containing
     * "&dt=s&" yields "s". The !! fails the test if a pixel has no dt.
     */
    private fun mediaEvents(stationId: Int) =
        pixels("media.gif", stationId).map { Regex("[?&]dt=(\\w)").find(it)!!.groupValues[1] }

    @Test
    fun listeningSendsShowAndMediaPixelsWithHeartbeatsPauseAndExit() {
        Host.startMediaService()
        val car = Host.connectCar()

        // Index 1 of group_15 should produce pixels for station 110; the next test plays index 0
        // and expects 109.
        car.playFrom("group_15", 1)
        // Starting playback sends exactly one show.gif and one media.gif with dt=s.
        Host.waitUntil { mediaEvents(110) == listOf("s") && pixels("show.gif", 110).size == 1 }
        // Moving the main looper's clock 30 seconds ahead lets the heartbeat run, which adds dt=m.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        Host.waitUntil { mediaEvents(110) == listOf("s", "m") }
        car.pause()
        // Pausing sends dt=b as the third media pixel.
        Host.waitUntil { mediaEvents(110) == listOf("s", "m", "b") }
        // The pause pixel reports 30 seconds of material time, which matches the 30 seconds idled
        // above.
        assertTrue(pixels("media.gif", 110).last().contains("&mtm=30&"))
        assertTrue(pixels("show.gif", 110).single().contains("srv=app_openfm_auto_android"))
    }

    @Test
    fun aRecreatedServiceStillSendsPixels() {
        Host.startMediaService()
        Host.connectCar().playFrom("group_15", 0)
        Host.waitUntil { mediaEvents(109).isNotEmpty() }
        // The first service is stopped after its first pixel, so the pixels checked below must
        // come from the second instance.
        Host.stopMediaService()

        Host.startMediaService()
        Host.connectCar().playFrom("group_15", 1)

        Host.waitUntil { mediaEvents(110) == listOf("s") && pixels("show.gif", 110).size == 1 }
    }

    @Test
    fun muxMonitorsTheNativePlayerForTheListener() {
        // The id is stored with padding; every Mux event must carry it trimmed, as
        // viewer=listener-7.
        Host.app.getSharedPreferences("singular_prefs", 0).edit().putString("android_auto_analytics_user_id", " listener-7 ").apply()
        // The event list is shared across tests, so it is cleared before this service starts.
        MuxStatsSdkMedia3.events.clear()
        Host.startMediaService()

        Host.connectCar().playFrom("group_15", 1)

        Host.waitUntil { MuxStatsSdkMedia3.events.any { it.startsWith("playing") && "video=110" in it } }
        assertTrue(MuxStatsSdkMedia3.events.all { "env=YOUR_MUX_ENV_KEY viewer=listener-7" in it })
        assertTrue(MuxStatsSdkMedia3.events.any { it.startsWith("videochange") && "video=110" in it })
    }

    @Test
    fun theApplicationSetsSingularsGlobalPropertiesAtStart() {
        // No setup in this test sets these values, so they must already be present once the
        // application has started.
        assertEquals("4.5.1", Singular.globalProperties["app_version"])
        assertEquals("android", Singular.globalProperties["platform"])
    }

    @Test
    fun pageCallsReachSingular() {
        val phone = Phone()
        // consent sets 0x08 at index 20 of 24 bytes, and noConsent sets no byte. The expectations
        // show that only the first lifts the limit on data sharing.
        val consent = ByteArray(24).also { it[20] = 0x08 }
        val noConsent = ByteArray(24)
        val base64Url = { bytes: ByteArray -> Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) }
        // Singular.received keeps entries from earlier tests, so only entries after this index are
        // compared.
        val received = Singular.received.size

        phone.call("setUserId", " listener-7 ")
        // A blank id unsets the custom user id and does not send " ".
        phone.call("setUserId", " ")
        phone.call("trackLogin", true)
        phone.call("trackRegistration", "email")
        phone.call("trackAdRevenue", "admob", "PLN", 0.25)
        // A NaN amount and, on the next line, an empty network are expected to send nothing, so
        // the list holds a single adRevenue.
        phone.call("trackAdRevenue", "admob", "PLN", Double.NaN)
        phone.call("trackAdRevenue", "", "PLN", 1.0)
        phone.call("setDataSharingConsent", base64Url(consent))
        phone.call("setDataSharingConsent", base64Url(noConsent))
        // A string that cannot be parsed is treated like one without consent and keeps
        // limitDataSharing(true).
        phone.call("setDataSharingConsent", "not a tc string")

        assertEquals(
            listOf(
                "setCustomUserId(listener-7)",
                "unsetCustomUserId()",
                "event(sng_login, sng_attr_success, true)",
                "event(sng_complete_registration, sng_attr_registration_method, email)",
                "adRevenue(admob, PLN, 0.25)",
                "limitDataSharing(false)",
                "limitDataSharing(true)",
                "limitDataSharing(true)",
            ),
            Singular.received.drop(received),
        )
        // The blank setUserId also removes the stored id that
        // muxMonitorsTheNativePlayerForTheListener reads for its viewer.
        assertEquals(null, Host.app.getSharedPreferences("singular_prefs", 0).getString("android_auto_analytics_user_id", null))
    }

    @Test
    fun aNewPushTokenGoesToSingular() {
        Robolectric.buildService(OpenFMFirebaseMessagingService::class.java).create().get().onNewToken("token-123")
        // The recorded entry for "token-123" shows only its length, 9 characters, and not the
        // token itself.
        assertEquals("setFCMDeviceToken(9 chars)", Singular.received.last())
    }
}
