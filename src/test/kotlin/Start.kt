/*
 * Runs the app under Robolectric as two tests that act for the outside world and print what comes
 * back. start follows one path end to end: a station link opens the launcher with autoplay, the
 * page's bridge reports playback, the media service's session picks it up, a car browser lists the
 * catalogue, searches, controls and rates, and analytics requests reach the stub server.
 * carLifecycle drives the service through debug intents, a released and returning car controller,
 * and car-mode broadcasts. Waits go through Host.waitUntil and Host.await, and the media service
 * is stopped after each test.
 */
import android.app.UiModeManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Looper
import androidx.media3.common.HeartRating
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaBrowser
import app.jalrevik.PlayerState
import com.mux.stats.sdk.muxstats.MuxStatsSdkMedia3
import com.singular.sdk.Singular
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import pl.wp.android.openfm.LauncherActivity
import pl.wp.android.openfm.fcm.OpenFMFirebaseMessagingService
import pl.wp.android.openfm.media.player_bridge.CarModeReceiver
import pl.wp.android.openfm.media.player_bridge.StationRepository
import support.Host
import support.Phone
import java.time.Duration

/**
 * The program's start under Robolectric, which stands in for Android. It does the host's part
 * only: it opens the launcher on a station link as the phone would, calls the page's bridge as the
 * page would, connects to the media service as Android Auto would, and prints what they see.
 * Commands: see README.md.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    /**
     * System properties choose the station and the search term; a missing or blank value falls
     * back to the default.
     */
    private val station = System.getProperty("station")?.takeIf { it.isNotBlank() } ?: "nocny-saksofon"
    private val query = System.getProperty("search")?.takeIf { it.isNotBlank() } ?: "jazz"

    @After
    fun stopService() = Host.stopMediaService()

    @Test
    fun start() {
        println("== Start: stub servers at ${Host.server.baseUrl()}")
        println("Application: ${Host.app.javaClass.name}")
        val service = Host.startMediaService()
        println("Media service: ${service.get().javaClass.name}")

        println("== Phone: the launcher opens a station link")
        val link = StationRepository.buildUrl(station)
        // The autoplay extra makes the launcher add its play script to the first page load.
        val phone = Phone(Intent(Intent.ACTION_VIEW, Uri.parse(link)).putExtra(LauncherActivity.EXTRA_AUTOPLAY, true))
        phone.pageLoaded()
        println("Launcher ${phone.controller.get().javaClass.simpleName} loaded ${phone.page.lastLoadedUrl}")
        println("JS bridge 'superapp': ${phone.bridge.javaClass.simpleName}")
        // Lists the distinct superapp calls in the last script sent to the page.
        println("Page scripts after the load call: ${bridgeCalls(phone.page.scripts.last().first)}")
        phone.call("setMetaData", """{"title":"Poranny program","artist":"Redakcja","album":"$station"}""")
        phone.call("setPlaybackState", "playing")
        Host.waitUntil { service.get().sessions.any { it.player.playWhenReady } }
        // single fails unless exactly one session exists.
        val session = service.get().sessions.single()
        println("Page playing -> media session shows '${session.player.mediaMetadata.title}' / '${session.player.mediaMetadata.artist}', playing=${session.player.playWhenReady}")

        println("== Android Auto connects as ${Host.CAR_PACKAGE}")
        val car = Host.connectCar()
        // The root must come back non-null, or the test fails here.
        val root = Host.await(car.getLibraryRoot(null)).value!!
        val rootChildren = children(car, root.mediaId)
        println("Root '${root.mediaMetadata.title}':")
        rootChildren.forEach { println("  ${describe(it)}") }
        // first throws when no root child has a group_ id.
        val group = rootChildren.first { it.mediaId.startsWith("group_") }
        println("${group.mediaMetadata.title} (${group.mediaId}):")
        children(car, group.mediaId).forEach { println("  ${describe(it)}") }
        println("Genres:")
        children(car, "section_genres").forEach { println("  ${describe(it)}") }
        println("Pop, page 2 of size 2:")
        // Page index 1 with page size 2 asks for the second pair of children; with offset paging
        // that is positions 2 and 3 of group_12.
        children(car, "group_12", 1, 2).forEach { println("  ${describe(it)}") }
        println("Favorites:")
        children(car, "favorites").forEach { println("  ${describe(it)}") }
        // The search is awaited before its results are fetched as page 0 of up to 10 items.
        Host.await(car.search(query, null))
        println("Search '$query':")
        Host.await(car.getSearchResult(query, 0, 10, null)).value!!.forEach { println("  ${describe(it)}") }
        // Nothing in this test has told the car's controller to play, so this wait ends only once
        // the connected car's player reports playing on its own.
        Host.waitUntil { car.isPlaying }
        printPlayer("Car took over from the playing page", car)
        println("Page was asked to pause: ${phone.page.evaluated("simulatePauseOnWebview").isNotEmpty()}; " +
            "page shows the car's station: ${phone.page.evaluated("setCurrentStationSlug").isNotEmpty()}")
        phone.call("setPlaybackState", "paused")
        println("Page paused; the car still plays: ${car.playWhenReady}")

        println("== The page asks the car to play '$station'")
        phone.call("playOnAndroidAuto", station)
        // Media ids are the slug with a station_ prefix, as the wait checks.
        Host.waitUntil { car.isPlaying && car.currentMediaItem?.mediaId == "station_$station" }
        printPlayer("Playing", car)
        car.pause()
        Host.waitUntil { !car.playWhenReady }
        printPlayer("Paused", car)
        car.play()
        // Steps away from the station and back, whichever way its queue allows.
        val forward = car.hasNextMediaItem()
        // With no next item the step goes backward instead, and the return step mirrors it.
        if (forward) car.seekToNextMediaItem() else car.seekToPreviousMediaItem()
        Host.waitUntil { car.isPlaying && car.currentMediaItem?.mediaId != "station_$station" }
        printPlayer(if (forward) "Next" else "Previous", car)
        if (forward) car.seekToPreviousMediaItem() else car.seekToNextMediaItem()
        Host.waitUntil { car.isPlaying && car.currentMediaItem?.mediaId == "station_$station" }
        printPlayer(if (forward) "Previous" else "Next", car)
        // The heart rates the current item; the favourites list is read again to show the effect.
        val heart = Host.await(car.setRating(HeartRating(true)))
        println("Heart: result=${heart.resultCode}; favorites now ${children(car, "favorites").map { it.mediaId }}")
        // Calls the resumption hook of a new SessionCallback directly, with the first connected
        // controller, as the system would on a resumption request.
        val resumption = Host.await(service.get().SessionCallback().onPlaybackResumption(session, session.connectedControllers.first()))
        println("Playback resumption offers: ${resumption.mediaItems.joinToString { describe(it) }}")

        println("== Analytics")
        // Advances the main looper by 30 s of virtual time so delayed analytics work can run, then
        // waits for a request carrying dt=m.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        Host.waitUntil { Host.server.requests("dt=m").isNotEmpty() }
        println("Pixels recorded by the stub:")
        Host.server.requests(".gif").forEach { println("  ${describePixel(it)}") }
        // Each event is cut at ' env=' so only its leading part prints.
        println("Mux (stand-in) beacons: ${MuxStatsSdkMedia3.events.map { it.substringBefore(" env=") }}")
        phone.call("setUserId", "listener-42")
        phone.call("trackAdRevenue", "admob", "PLN", 0.25)
        // A consent value that is not a TC string.
        phone.call("setDataSharingConsent", "not-a-tc-string")
        // A new push token is handed straight to the messaging service.
        OpenFMFirebaseMessagingService().onNewToken("push-token")
        println("Singular (stand-in) received:")
        Singular.received.forEach { println("  $it") }
        println("== Done")
    }

    /** The car's connection lifecycle: debug intents, a lost and returning controller, car mode. */
    @Test
    fun carLifecycle() {
        val service = Host.startMediaService()
        val aaConnected = { Host.graph.androidAutoState().connected.value }
        // The app is flagged debuggable before the first debug intent is started.
        Host.app.applicationInfo.flags = Host.app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        // Start ids grow with each delivered intent: 1 here, then 2 and 3.
        service.withIntent(
            Intent("pl.wp.android.openfm.debug.action.SIMULATE_ANDROID_AUTO_CONNECT")
                .putExtra("pl.wp.android.openfm.debug.extra.STATION_SLUG", station)
                .putExtra("pl.wp.android.openfm.debug.extra.AUTOPLAY", true),
        ).startCommand(0, 1)
        // Waits until the player state confirms native playback before reading it.
        Host.waitUntil { Host.graph.playerState().value.nativePlaybackConfirmed }
        val state = Host.graph.playerState().value
        println("Debug connect: AA connected=${aaConnected()}, playing ${state.currentStationSlug} (${state.playbackState}), " +
            "foreground notification=${shadowOf(service.get()).lastForegroundNotificationId}, wake lock held=${ShadowPowerManager.getLatestWakeLock()?.isHeld}")
        service.withIntent(Intent("pl.wp.android.openfm.debug.action.SIMULATE_ANDROID_AUTO_DISCONNECT")).startCommand(0, 2)
        println("Debug disconnect: AA connected=${aaConnected()}, wake lock held=${ShadowPowerManager.getLatestWakeLock()?.isHeld}, " +
            "foreground stopped=${shadowOf(service.get()).isForegroundStopped}")

        val car = Host.connectCar()
        // Plays the last child listed under group_15.
        car.setMediaItem(children(car, "group_15").last())
        car.play()
        Host.waitUntil { car.isPlaying }
        printPlayer("Car plays", car)
        car.release()
        // The wait ends when the shared player state shows PAUSED after the controller is
        // released.
        Host.waitUntil(tickMs = 0) { Host.graph.playerState().value.playbackState == PlayerState.PlaybackState.PAUSED }
        // Three seconds of virtual time pass with no controller connected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        println("Controller lost 3 s ago: AA connected=${aaConnected()}, playback parked=${Host.graph.playerState().value.playbackState}")
        val back = Host.connectCar()
        Host.waitUntil { back.isPlaying }
        // After the reconnect, 25 s of virtual time pass before the player is printed, so the
        // output shows whether it is still playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25))
        printPlayer("Controller back within the grace period, 25 s later: AA connected=${aaConnected()}", back)

        val receiver = CarModeReceiver()
        receiver.onReceive(Host.app, Intent(UiModeManager.ACTION_ENTER_CAR_MODE))
        println("Car mode entered: started ${shadowOf(Host.app).nextStartedActivity.component?.className}")
        receiver.onReceive(Host.app, Intent(UiModeManager.ACTION_EXIT_CAR_MODE))
        // Drains the started services until the car-mode-exit one; first throws if the sequence
        // ends at null without finding it.
        val exit = generateSequence { shadowOf(Host.app).nextStartedService }
            .first { it.action == "pl.wp.android.openfm.action.SYSTEM_CAR_MODE_EXIT" }
        // The exit intent is delivered to the service as start id 3.
        service.withIntent(exit).startCommand(0, 3)
        println("Car mode left: AA connected=${aaConnected()}, sent ${exit.action}; station kept=${Host.graph.playerState().value.currentStationSlug}")
        println("== Done")
    }

    /**
     * Defaults to the first page of up to 50 children; a null result becomes an empty list.
     */
    private fun children(browser: MediaBrowser, parentId: String, page: Int = 0, pageSize: Int = 50): List<MediaItem> =
        Host.await(browser.getChildren(parentId, page, pageSize, null)).value.orEmpty()

    private fun describe(item: MediaItem): String {
        val metadata = item.mediaMetadata
        val heart = (metadata.userRating as? HeartRating)?.let { if (it.isHeart) " ♥" else "" }.orEmpty()
        // Example: station_jazz: Jazz / Artist ♥. The artist part appears only when set, and the
        // heart only for a HeartRating that is a heart.
        return "${item.mediaId}: ${metadata.title}" + (metadata.artist?.let { " / $it" } ?: "") + heart
    }

    private fun bridgeCalls(script: String) =
        Regex("superapp\\.(\\w+)\\(([^)]*)\\)").findAll(script).map { "${it.groupValues[1]}(${it.groupValues[2]})" }.toSet()

    private fun describePixel(request: String): String {
        // The text after the first space is parsed as path and query under a dummy http origin,
        // which yields decoded query parameters.
        val params = Uri.parse("http://stub" + request.substringAfter(' ')).let { uri ->
            uri.queryParameterNames.associateWith { uri.getQueryParameter(it).orEmpty() }
        }
        // show.gif lines keep only the slug= and stationId= pieces of the decoded par value; every
        // other request prints as media.gif with dt, mn, mtm and mc.
        return if ("show.gif" in request) {
            "show.gif srv=${params["srv"]} ${params["par"].orEmpty().split('&').filter { it.startsWith("slug=") || it.startsWith("stationId=") }}"
        } else {
            "media.gif event=${params["dt"]} station=${params["mn"]} listened=${params["mtm"]}s interval=${params["mc"]}s"
        }
    }

    private fun printPlayer(step: String, player: Player) {
        // STATE_IDLE and any unknown value print as IDLE.
        val state = when (player.playbackState) {
            Player.STATE_READY -> "READY"
            Player.STATE_BUFFERING -> "BUFFERING"
            Player.STATE_ENDED -> "ENDED"
            else -> "IDLE"
        }
        println("$step: state=$state playing=${player.isPlaying} item=${player.currentMediaItem?.mediaId} " +
            "title='${player.mediaMetadata.title}' artist='${player.mediaMetadata.artist}' album='${player.mediaMetadata.albumTitle}'")
        // The queue is printed as slugs, with the station_ prefix removed.
        println("  queue: ${(0 until player.mediaItemCount).map { player.getMediaItemAt(it).mediaId.removePrefix("station_") }}")
    }
}
