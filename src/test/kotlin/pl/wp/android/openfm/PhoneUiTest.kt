/*
 * Tests the phone's web UI from launch to playback handoff. Phone drives a launcher whose page
 * calls are recorded by RecordingWebView, and update checks go to a FakeAppUpdateManager. Page
 * calls travel through the JavaScript bridge and the view model into the shared player state and
 * the media service. The car and lock-screen controllers connected through Host travel the other
 * way, ending in scripts evaluated on the page. Tests wait on the main looper with Host.waitUntil,
 * because both directions run asynchronously. Each test instance installs a fresh update manager
 * and stops the media service when it ends.
 */
package pl.wp.android.openfm

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.media3.common.MediaItem
import app.jalrevik.PlaybackCommand
import app.jalrevik.PlayerState
import app.mediasession.LoadState
import app.mediasession.UserIntent
import com.google.android.gms.ads.MobileAds
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import com.singular.sdk.Singular
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pl.wp.android.openfm.media.player_bridge.InjectedMediaSessionService
import pl.wp.android.openfm.media.player_bridge.StationRepository
import support.Host
import support.playFrom
import support.Phone
import support.RecordingWebView
import support.ShadowAppUpdateManagerFactory
import java.time.Duration

/** The phone's web UI: launcher, JavaScript bridge, view model, and its sync with the car. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class, ShadowAppUpdateManagerFactory::class])
class PhoneUiTest {
    init {
        // Runs once per test, before any launcher is built, so each test starts with an update
        // manager that has no update; theLauncherStartsTheUpdateFlowPlayAllows replaces it.
        ShadowAppUpdateManagerFactory.manager = FakeAppUpdateManager(Host.app)
    }

    @After
    fun stopService() = Host.stopMediaService()

    /**
     * A getter, so each read returns the current value of the shared player state and not a copy
     * taken at construction.
     */
    private val playerState get() = Host.graph.playerState().value

    @Test
    fun launchLoadsTheWebAppWithTheBridgeAndInjectsThePageScriptsAfterEachLoad() {
        val phone = Phone()
        phone.pageLoaded()

        assertEquals((phone.viewModel.container.stateFlow.value as LoadState.Ready).url, phone.page.lastLoadedUrl)
        assertTrue(phone.webView in MobileAds.registeredWebViews)
        // Exactly one script is injected after one page load.
        val scripts = phone.page.scripts.single().first
        listOf("__openfmFavorites", "setAppVersion(\"4.5.1\")", "setAndroidAuto(false)").forEach { assertTrue(it, it in scripts) }
        // Without an autoplay link, the page is not told to start playing.
        assertFalse("simulatePlayOnWebview" in scripts)
    }

    @Test
    fun aStationLinkOpensThatStationAndPlaysItOnCreateAndOnNewIntent() {
        val link = StationRepository.buildUrl("pop-ekspres")
        val phone = Phone(Intent(Intent.ACTION_VIEW, Uri.parse(link)).putExtra(LauncherActivity.EXTRA_AUTOPLAY, true))
        phone.pageLoaded()
        assertEquals(link, phone.page.lastLoadedUrl)
        // The deep link carrying EXTRA_AUTOPLAY loads that station's URL and asks the page to play
        // once.
        assertEquals(1, phone.page.evaluated("simulatePlayOnWebview").size)

        val other = StationRepository.buildUrl("jazzowa-piwnica")
        phone.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(other)).putExtra(LauncherActivity.EXTRA_AUTOPLAY, true))
        phone.pageLoaded()
        assertEquals(other, phone.page.lastLoadedUrl)
        // The count is cumulative, so the new intent adds exactly one more play request.
        assertEquals(2, phone.page.evaluated("simulatePlayOnWebview").size)
        assertTrue(Singular.received.any { "app_open" in it && "jazzowa-piwnica" in it })
    }

    @Test
    fun webPlaybackShowsInTheMediaSessionAndStoppingItStopsTheService() {
        val service = Host.startMediaService().get()
        val phone = Phone()

        phone.call("setMetaData", """{"title":"Hit","artist":"Band","album":"Pop Ekspres","artwork":[{"src":"https://x/a.png","sizes":"96x96"}]}""")
        phone.call("setPlaybackState", "playing")

        // The session may appear after the calls above, so the test waits until it exists and is
        // set to play.
        Host.waitUntil { service.sessions.isNotEmpty() && service.sessions.single().player.playWhenReady }
        val session = service.sessions.single()
        // The app's own package must be among the session's controllers.
        assertTrue(session.connectedControllers.any { it.packageName == Host.app.packageName })
        assertEquals("Hit", session.player.mediaMetadata.title.toString())
        assertEquals("Pop Ekspres", session.player.mediaMetadata.albumTitle.toString())
        assertTrue(Singular.received.last().startsWith("eventJSON(playback_started"))

        phone.call("setPlaybackState", "none")
        // The "none" state both stops the media service and resets the shared state to NONE.
        assertEquals(InjectedMediaSessionService::class.java.name, shadowOf(Host.app).nextStoppedService.component?.className)
        assertEquals(PlayerState.PlaybackState.NONE, playerState.playbackState)
    }

    @Test
    fun mediaSessionCommandsReachTheWebPlayerOnceEach() {
        Host.startMediaService()
        val phone = Phone()
        phone.call("setPlaybackState", "playing")
        // Connects as the system UI package, so the commands below come from a lock-screen
        // controller.
        val lockScreen = Host.connectBrowser("com.android.systemui")

        lockScreen.pause()
        lockScreen.seekToNext()
        Host.waitUntil { phone.page.evaluated("nexttrack").isNotEmpty() }
        // Each command reaches the page exactly once, with no repeats.
        assertEquals(1, phone.page.evaluated("superapp.pause()").size)
        assertEquals(1, phone.page.evaluated("superapp.nexttrack()").size)
    }

    @Test
    fun theCarTakesOverFromThePlayingPageAndIsMirroredIntoIt() {
        Host.startMediaService()
        val phone = Phone()
        phone.call("setPlaybackState", "playing")
        // The recorded station is the one the car resumes and mirrors into the page.
        Host.graph.playbackSessionStore().recordStation("nocny-saksofon")

        val car = Host.connectCar()

        // When the car takes over, the page's own playback is paused.
        Host.waitUntil { car.isPlaying && phone.page.evaluated("simulatePauseOnWebview").isNotEmpty() }
        Host.waitUntil { phone.page.evaluated("setCurrentStationSlug(\"nocny-saksofon\"").isNotEmpty() }
        assertTrue(phone.page.evaluated("setAndroidAuto(true)").isNotEmpty())
        phone.call("setPlaybackState", "paused")
        // The page's pause is ignored while the car is playing, and no handoff is left pending.
        assertEquals(PlayerState.PlaybackState.PLAYING, playerState.playbackState)
        assertEquals(null, phone.viewModel.pendingHandoff)
    }

    @Test
    fun thePagePlaysAndPausesAStationInTheCar() {
        Host.startMediaService()
        val phone = Phone()
        val car = Host.connectCar()

        phone.call("playOnAndroidAuto", "pop-ekspres")
        // The car's media ids use a station_ prefix before the slug.
        Host.waitUntil { car.isPlaying && car.currentMediaItem?.mediaId == "station_pop-ekspres" }

        phone.call("pauseOnAndroidAuto")
        Host.waitUntil { !car.isPlaying }
        assertEquals(PlayerState.PlaybackState.PAUSED, playerState.playbackState)
    }

    @Test
    fun thePagesOwnPauseAndPlayDriveTheCarWhileItPlays() {
        Host.startMediaService()
        val phone = Phone()
        val car = Host.connectCar()
        car.playFrom("group_15", 1)
        // Later than the echo of the station mirrored into the page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))

        // While the car plays, the page's paused and playing states pause and resume the car.
        phone.call("setPlaybackState", "paused")
        Host.waitUntil { !car.playWhenReady }
        phone.call("setPlaybackState", "playing")
        Host.waitUntil { car.isPlaying }
    }

    @Test
    fun phoneNextAndPreviousWhileTheCarPlaysStepThroughTheStationsMainGroup() {
        Host.startMediaService()
        val phone = Phone()
        val car = Host.connectCar()
        car.playFrom("group_15", 0)

        phone.viewModel.onUserIntent(UserIntent.UserIntents(PlaybackCommand.NEXT))
        Host.waitUntil { car.currentMediaItem?.mediaId == "station_leniwa-niedziela" && car.isPlaying }
        phone.viewModel.onUserIntent(UserIntent.UserIntents(PlaybackCommand.PREVIOUS))
        // NEXT and PREVIOUS from the phone step through the group the car is playing from, landing
        // on the stations named in each wait.
        Host.waitUntil { car.currentMediaItem?.mediaId == "station_jazzowa-piwnica" && car.isPlaying }
    }

    @Test
    fun favoritesTheCarAsksForComeFromThePage() {
        Host.startMediaService()
        val phone = Phone()
        val car = Host.connectCar()

        // Subscribing to the favorites folder makes the app ask the page for its favorite
        // stations.
        Host.await(car.subscribe("favorites", null))
        Host.waitUntil { phone.page.evaluated("getFavoriteStations").isNotEmpty() }
        // The test answers the page script's callback with station id 110, acting as the page.
        phone.page.scripts.last { "getFavoriteStations" in it.first }.second!!.onReceiveValue("[110]")

        // The request id rises above 0 once the page's answer has been handled.
        Host.waitUntil { Host.graph.phoneUiPlaybackSyncState().lastCompletedRequestId().value > 0 }
        val favorites = Host.await(car.getChildren("favorites", 0, 10, null)).value!!.map(MediaItem::mediaId)
        // Station 110 appears as nocny-saksofon, with an @favorites suffix on the media id.
        assertEquals(listOf("station_nocny-saksofon@favorites"), favorites)
    }

    @Test
    fun phoneUiVisibilityFollowsTheLauncher() {
        val phone = Phone()
        val visible = Host.graph.phoneUiPlaybackSyncState().visible
        assertTrue(visible.value)
        phone.controller.pause().stop()
        // Pausing and stopping the launcher marks the phone UI as not visible.
        assertFalse(visible.value)
    }

    @Test
    fun theLauncherStartsTheUpdateFlowPlayAllows() {
        val play = FakeAppUpdateManager(Host.app).apply {
            setUpdateAvailable(2, AppUpdateType.FLEXIBLE)
            // A flexible update with priority 1 is offered.
            setUpdatePriority(1)
        }
        ShadowAppUpdateManagerFactory.manager = play

        Phone()

        Host.waitUntil { play.isConfirmationDialogVisible }
        // The flexible flow shows the confirmation dialog; the immediate flow must not start.
        assertFalse(play.isImmediateFlowVisible)
    }
}
