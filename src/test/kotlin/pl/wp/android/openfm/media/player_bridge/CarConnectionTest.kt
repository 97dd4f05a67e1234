/*
 * Exercises the Android Auto connection lifecycle on Robolectric's main looper. It covers when
 * losing the car's controller stops native playback and when the connected flag drops, and how a
 * controller that comes back restores playback. It also covers how a CarConnection update
 * reporting no car stops the service, how car-mode broadcasts start the launcher or a service exit
 * intent, and how debug intents act only once the app is flagged debuggable. Deadlines are
 * measured by moving the looper clock with advance. The stored service controller gives access to
 * the session's StateDrivenPlayer.
 */
package pl.wp.android.openfm.media.player_bridge

import android.app.UiModeManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import androidx.car.app.connection.CarConnection
import androidx.media3.session.MediaBrowser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowPowerManager
import pl.wp.android.openfm.LauncherActivity
import support.Host
import support.playFrom
import java.time.Duration

/** Android Auto connection lifecycle: grace periods, car mode, debug intents, foreground. */
@RunWith(RobolectricTestRunner::class)
class CarConnectionTest {
    @After
    fun stopService() = Host.stopMediaService()

    /**
     * Read fresh on each access, so every assertion sees the flag's current value.
     */
    private val aaConnected get() = Host.graph.androidAutoState().connected.value
    private lateinit var service: ServiceController<InjectedMediaSessionService>
    /**
     * single() requires the service to hold exactly one session.
     */
    private val player get() = service.get().sessions.single().player as StateDrivenPlayer

    /**
     * idleFor moves Robolectric's clock forward and runs the tasks that fall due, so grace timers
     * fire at exact, repeatable times.
     */
    private fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Starts the first station of group_15 and returns only once the browser reports playing.
     */
    private fun carPlaying(): MediaBrowser = Host.connectCar().apply { playFrom("group_15", 0) }

    /** Stands in for the car host's connection-state provider that CarConnection queries. */
    class CarConnectionProvider : ContentProvider() {
        override fun onCreate() = true

        /**
         * Returns one row whose only column is the current companion type, so changing type
         * changes what CarConnection reads on its next query.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
            MatrixCursor(arrayOf(CarConnection.CAR_CONNECTION_STATE)).apply { addRow(arrayOf(type)) }

        override fun getType(uri: Uri): String? = null

        override fun insert(uri: Uri, values: ContentValues?): Uri? = null

        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0

        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        companion object {
            /**
             * Lives in a companion, so it survives between tests; the test that relies on it sets
             * it before use.
             */
            var type = CarConnection.CONNECTION_TYPE_PROJECTION
        }
    }

    @Test
    fun aLostControllerParksAtOnceAndDisconnectsAfterTheExtendedGrace() {
        service = Host.startMediaService()
        val car = carPlaying()

        car.release()
        // tickMs = 0 waits without moving the clock, so the grace period below counts from the
        // release itself. Native playback stops at once, but the connected flag stays set.
        Host.waitUntil(tickMs = 0) { !player.isNativePlaybackActive() }
        assertTrue(aaConnected)
        // 23,900 ms and then 200 ms more puts the disconnect between 23.9 s and 24.1 s after the
        // release.
        advance(23_900)
        assertTrue(aaConnected)
        advance(200)
        assertFalse(aaConnected)
        // Native playback is parked rather than dropped, so it can be restored later.
        assertTrue(player.hasRetainedNativePlayback())
    }

    @Test
    fun aControllerBackWithinTheGraceRestoresPlayback() {
        service = Host.startMediaService()
        carPlaying().release()
        // A 2 s pause, well within the grace period, before the car returns.
        advance(2_000)

        val car = Host.connectCar()

        Host.waitUntil { car.isPlaying }
        // Advancing 25 s, past the 24 s deadline, shows that the reconnect cancelled the pending
        // disconnect.
        advance(25_000)
        assertTrue(aaConnected)
        assertTrue(player.isNativePlaybackActive())
    }

    @Test
    fun carConnectionReportingNoCarReleasesPlaybackAfterOneAndAHalfSeconds() {
        // Reset explicitly, because the companion value may carry over from an earlier test.
        CarConnectionProvider.type = CarConnection.CONNECTION_TYPE_PROJECTION
        // Registers the provider under the authority that CarConnection queries.
        Robolectric.setupContentProvider(CarConnectionProvider::class.java, "androidx.car.app.connection")
        service = Host.startMediaService()
        Host.connectBrowser()
        Host.waitUntil { aaConnected }

        CarConnectionProvider.type = CarConnection.CONNECTION_TYPE_NOT_CONNECTED
        Host.app.sendBroadcast(Intent(CarConnection.ACTION_CAR_CONNECTION_UPDATED))
        // Waits without moving the clock until a delayed task is scheduled, so the 1.5 s window
        // below counts from when the broadcast was handled.
        Host.waitUntil(tickMs = 0) { shadowOf(Looper.getMainLooper()).nextScheduledTaskTime != Duration.ZERO }
        // 1,400 ms and then 200 ms brackets the 1,500 ms deadline.
        advance(1_400)
        assertTrue(aaConnected)
        advance(200)
        assertFalse(aaConnected)
        // After the deadline the service stops itself and the current station is cleared.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertNull(Host.graph.playerState().value.currentStationSlug)
    }

    @Test
    fun carModeEntryOpensTheLauncherAndItsExitTearsAndroidAutoDown() {
        service = Host.startMediaService()
        carPlaying()
        val receiver = CarModeReceiver()

        // The receiver is called directly, so no broadcast delivery is involved.
        receiver.onReceive(Host.app, Intent(UiModeManager.ACTION_ENTER_CAR_MODE))
        assertEquals(LauncherActivity::class.java.name, shadowOf(Host.app).nextStartedActivity.component?.className)

        receiver.onReceive(Host.app, Intent(UiModeManager.ACTION_EXIT_CAR_MODE))
        assertFalse(aaConnected)
        // Pulls the recorded service starts one by one until the exit action appears; first throws
        // if the sequence ends at null without finding it.
        val exit = generateSequence { shadowOf(Host.app).nextStartedService }
            .first { it.action == "pl.wp.android.openfm.action.SYSTEM_CAR_MODE_EXIT" }
        // Robolectric only records started services, so the exit intent is handed to the service
        // by hand.
        service.withIntent(exit).startCommand(0, 1)
        assertFalse(player.isNativePlaybackActive())
        assertFalse(aaConnected)
    }

    @Test
    fun debugIntentsConnectPlayAndDisconnectOnlyInDebuggableBuilds() {
        service = Host.startMediaService()
        val connect = Intent("pl.wp.android.openfm.debug.action.SIMULATE_ANDROID_AUTO_CONNECT")
            .putExtra("pl.wp.android.openfm.debug.extra.STATION_SLUG", "pop-ekspres")
            .putExtra("pl.wp.android.openfm.debug.extra.AUTOPLAY", true)

        // Without FLAG_DEBUGGABLE the connect intent is ignored, and the flag stays down.
        service.withIntent(connect).startCommand(0, 1)
        assertFalse(aaConnected)

        Host.app.applicationInfo.flags = Host.app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        // The same intent with a new start id now connects, and the AUTOPLAY extra starts the
        // given station.
        service.withIntent(connect).startCommand(0, 2)
        Host.waitUntil { Host.graph.playerState().value.nativePlaybackConfirmed }
        assertEquals("pop-ekspres", Host.graph.playerState().value.currentStationSlug)
        // While native playback runs, the service holds a wake lock and is in the foreground with
        // notification 1001.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals(1001, shadowOf(service.get()).lastForegroundNotificationId)

        // The disconnect intent releases the wake lock and leaves the foreground.
        service.withIntent(Intent("pl.wp.android.openfm.debug.action.SIMULATE_ANDROID_AUTO_DISCONNECT")).startCommand(0, 3)
        assertFalse(aaConnected)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(shadowOf(service.get()).isForegroundStopped)
    }
}
