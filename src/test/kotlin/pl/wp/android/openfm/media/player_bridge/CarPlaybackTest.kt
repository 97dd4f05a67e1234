/*
 * Checks native playback driven from a car browser. It covers picking a station from a folder,
 * transport controls moving through the folder's queue, heart ratings writing favourites, the
 * order of fallbacks for playback resumption, and the timing of retries when a stream fails. Each
 * test starts the service, connects through Host, and watches the graph's PlayerState and the stub
 * server's request log. The reconnect test advances the main looper's clock by hand and compares
 * the clock values it records.
 */
package pl.wp.android.openfm.media.player_bridge

import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.HeartRating
import androidx.media3.common.MediaItem
import androidx.media3.common.StarRating
import androidx.media3.session.MediaBrowser
import androidx.media3.session.SessionResult
import app.jalrevik.PlayerState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.wp.android.openfm.R
import support.Host
import support.playFrom
import java.time.Duration

/** Android Auto plays stations natively through StateDrivenPlayer. */
@RunWith(RobolectricTestRunner::class)
class CarPlaybackTest {
    @After
    fun stopService() = Host.stopMediaService()

    /**
     * Read fresh on each access, so each assertion sees the latest state.
     */
    private val playerState get() = Host.graph.playerState().value

    /**
     * Rebuilds the session's playlist as media ids, through the browser's item count and indexed
     * getters.
     */
    private fun MediaBrowser.queue(): List<String> = (0 until mediaItemCount).map { getMediaItemAt(it).mediaId }

    @Test
    fun aBrowsedStationPlaysWithItsFolderAsQueueAndNowPlayingMetadata() {
        Host.startMediaService()
        val car = Host.connectCar()

        // Index 1 of group_15, so the queue must also include the station before it.
        car.playFrom("group_15", 1)

        // Waits for albumTitle, because the now-playing metadata arrives after playback has
        // started.
        Host.waitUntil { car.mediaMetadata.albumTitle != null }
        assertEquals("station_nocny-saksofon", car.currentMediaItem?.mediaId)
        // The queue is the folder's stations, with ids that have no @folder suffix.
        assertEquals(listOf("station_jazzowa-piwnica", "station_nocny-saksofon"), car.queue())
        assertEquals("Nocny Saksofon - Dym i światło", car.mediaMetadata.title.toString())
        assertEquals("Nocny Saksofon", car.mediaMetadata.albumTitle.toString())
        assertEquals(PlayerState.PlaybackMode.NATIVE, playerState.playbackMode)
        // The stub server must have received a stream request that carries a token query.
        assertTrue(Host.server.requests("/stream/nocny-saksofon.wav?t=").isNotEmpty())
    }

    @Test
    fun pausePlayNextPreviousMoveWithinTheQueueAndStopHandsBackToTheWeb() {
        val service = Host.startMediaService().get()
        val car = Host.connectCar()
        car.playFrom("group_15", 0)

        car.pause()
        Host.waitUntil { !car.isPlaying }
        assertEquals(PlayerState.PlaybackState.PAUSED, playerState.playbackState)
        car.play()
        car.seekToNextMediaItem()
        // Next moves from index 0 to the second station in the queue, and previous moves back to
        // the first.
        Host.waitUntil { car.isPlaying && car.currentMediaItem?.mediaId == "station_nocny-saksofon" }
        car.seekToPreviousMediaItem()
        Host.waitUntil { car.isPlaying && car.currentMediaItem?.mediaId == "station_jazzowa-piwnica" }

        // stop hands playback back to WEB mode with state NONE and ends native playback.
        car.stop()
        Host.waitUntil { playerState.playbackMode == PlayerState.PlaybackMode.WEB }
        assertEquals(PlayerState.PlaybackState.NONE, playerState.playbackState)
        assertFalse((service.sessions.single().player as StateDrivenPlayer).isNativePlaybackActive())
    }

    @Test
    fun heartRatingFavoritesTheNamedOrTheCurrentStation() {
        Host.startMediaService()
        val car = Host.connectCar()
        car.playFrom("group_15", 1)
        // A lambda, so each call fetches the favorites folder afresh.
        val favorites = { Host.await(car.getChildren("favorites", 0, 50, null)).value!!.map(MediaItem::mediaId) }

        // Without a media id, the rating applies to the station now playing.
        assertEquals(SessionResult.RESULT_SUCCESS, Host.await(car.setRating(HeartRating(true))).resultCode)
        assertTrue(playerState.isCurrentStationFavorite)
        assertEquals(SessionResult.RESULT_SUCCESS, Host.await(car.setRating("station_pop-ekspres", HeartRating(true))).resultCode)
        assertTrue(favorites().containsAll(listOf("station_nocny-saksofon@favorites", "station_pop-ekspres@favorites")))
        Host.await(car.setRating(HeartRating(false)))
        assertFalse(playerState.isCurrentStationFavorite)
        assertFalse("station_nocny-saksofon@favorites" in favorites())

        // Only HeartRating is accepted; a star rating is answered NOT_SUPPORTED, and an unknown
        // station id is answered BAD_VALUE.
        assertEquals(SessionResult.RESULT_ERROR_NOT_SUPPORTED, Host.await(car.setRating(StarRating(5, 4f))).resultCode)
        assertEquals(SessionResult.RESULT_ERROR_BAD_VALUE, Host.await(car.setRating("station_no-such", HeartRating(true))).resultCode)
    }

    @Test
    fun playbackResumptionOffersTheCurrentThenThePersistedThenTheFirstStation() {
        val service = Host.startMediaService().get()
        Host.connectBrowser("com.example.phone")
        val session = service.sessions.single()
        // Calls the session callback directly with the first connected controller; single()
        // requires exactly one item to be offered.
        val resume = { Host.await(service.SessionCallback().onPlaybackResumption(session, session.connectedControllers.first())).mediaItems.single().mediaId }

        // With no current or recorded station, the first station is offered.
        assertEquals("station_fala-polnocy", resume())
        Host.graph.playbackSessionStore().recordStation("jazzowa-piwnica")
        // A recorded station is preferred over the first one.
        assertEquals("station_jazzowa-piwnica", resume())
        Host.graph.playerState().value = playerState.copy(currentStationSlug = "pop-ekspres")
        // The current station in PlayerState is preferred over the recorded one.
        assertEquals("station_pop-ekspres", resume())
    }

    @Test
    fun aFailingStreamShowsReconnectingAndIsRetriedAfterOneThreeAndEightSeconds() {
        Host.startMediaService()
        val car = Host.connectCar()
        val reconnecting = Host.app.getString(R.string.reconnecting)
        // Each token request that mentions the station counts as one attempt to prepare it.
        val prepares = { Host.server.requests("/api/user/token?fp=").count { "miejskie-fale" in it } }
        val failedAt = mutableListOf<Long>()
        val retriedAt = mutableListOf<Long>()
        var lastArtist: String? = null
        var lastPrepares = 0

        // The third child of group_22, chosen for its stream's segments that fail.
        car.setMediaItem(Host.await(car.getChildren("group_22", 0, 50, null)).value!![2])
        car.prepare()
        car.play()
        Host.waitUntil { prepares() == 1 }
        lastPrepares = 1
        // The stream's segments fail; the player's own load retries and the app's retries all run
        // on the test's clock, advanced here in 50 ms steps.
        while (retriedAt.size < 3) {
            // Steps of 50 ms on the test clock; the real sleep gives background threads time to
            // react.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
            val artist = playerState.metadata?.artist
            // Records a failure only at the moment the artist switches to the reconnecting text,
            // not on every round it stays there.
            if (artist == reconnecting && lastArtist != reconnecting) failedAt += SystemClock.uptimeMillis()
            // Any new token request is taken as a retry, stamped with the current clock.
            if (prepares() > lastPrepares) retriedAt += SystemClock.uptimeMillis()
            lastArtist = artist
            lastPrepares = prepares()
            // Gives up after 120 s of test clock, reporting what was recorded so far.
            check(SystemClock.uptimeMillis() < 120_000) { "no retries: failed=$failedAt retried=$retriedAt" }
        }
        // Pairs the nth failure with the nth retry to get each delay.
        val delays = failedAt.zip(retriedAt) { failed, retried -> retried - failed }
        // A 100 ms tolerance either way: for 1,000 ms, any delay from 900 to 1,100 passes.
        listOf(1_000L, 3_000L, 8_000L).zip(delays).forEach { (expected, actual) ->
            assertTrue("retry after $actual ms, expected $expected", actual in expected - 100..expected + 100)
        }
    }
}
