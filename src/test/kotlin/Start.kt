import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import androidx.media3.common.HeartRating
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaBrowser
import app.mediasession.UberController
import com.singular.sdk.Singular
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.wp.android.openfm.LauncherActivity
import pl.wp.android.openfm.media.player_bridge.StationRepository
import support.Host

/**
 * The program's start under Robolectric, which stands in for Android: it opens the launcher with a
 * station link as the phone would, connects to the media service as Android Auto would, and prints
 * what the page, the car and the stub servers see. Run: see README.md.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    private val station = System.getProperty("station")?.takeIf { it.isNotBlank() } ?: "fala-polnocy"
    private val query = System.getProperty("search")?.takeIf { it.isNotBlank() } ?: "jazz"

    @Test
    fun start() {
        val server = Host.server
        println("== Start: stub servers at ${server.baseUrl()}")
        println("Application: ${Host.app.javaClass.name}")

        // The phone: the launcher opened on a station link, as the media session's intent does.
        val link = StationRepository.buildUrl(station)
        val launcher = Robolectric.buildActivity(
            LauncherActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse(link)).putExtra(LauncherActivity.EXTRA_AUTOPLAY, true),
        ).setup()
        val webView = launcher.get().findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        Host.waitUntil { shadowOf(webView).lastLoadedUrl != null }
        println("Launcher: ${launcher.get().javaClass.name}, WebView loaded ${shadowOf(webView).lastLoadedUrl}")
        println("JS bridge 'superapp': ${shadowOf(webView).getJavascriptInterface("superapp")?.javaClass?.simpleName}")
        shadowOf(webView).webViewClient.onPageFinished(webView, link)
        println("Scripts after page load: ${shadowOf(webView).lastEvaluatedJavascript.length} chars, calls " +
            Regex("superapp\\.(\\w+)\\(").findAll(shadowOf(webView).lastEvaluatedJavascript).map { it.groupValues[1] }.toSet())

        // The car: the system creates the media service and Android Auto's browser connects to it.
        val service = Host.startMediaService()
        println("Media service: ${service.get().javaClass.name}")
        val car = Host.connectCar()
        println("== Android Auto connected as ${Host.CAR_PACKAGE}")
        val root = Host.await(car.getLibraryRoot(null)).value!!
        val rootChildren = children(car, root.mediaId)
        println("Root '${root.mediaMetadata.title}':")
        rootChildren.forEach { println("  ${describe(it)}") }
        val group = rootChildren.first { it.mediaId.startsWith("group_") }
        println("${group.mediaMetadata.title} (${group.mediaId}):")
        children(car, group.mediaId).forEach { println("  ${describe(it)}") }
        val genres = children(car, "section_genres")
        val biggest = genres.maxBy { children(car, it.mediaId, 0, 100).size }
        println("${biggest.mediaMetadata.title}, page 2 of size 2:")
        children(car, biggest.mediaId, 1, 2).forEach { println("  ${describe(it)}") }
        println("Favorites:")
        children(car, "favorites").forEach { println("  ${describe(it)}") }
        Host.await(car.search(query, null))
        println("Search '$query':")
        Host.await(car.getSearchResult(query, 0, 10, null)).value!!.forEach { println("  ${describe(it)}") }

        // Native playback in the car.
        val item = Host.await(car.getSearchResult(station, 0, 10, null)).value!!.first { it.mediaId.contains(station) }
        car.setMediaItem(item)
        car.prepare()
        car.play()
        Host.waitUntil { car.isPlaying }
        printPlayer("Playing", car)
        car.pause()
        Host.waitUntil { !car.playWhenReady }
        printPlayer("Paused", car)
        car.play()
        car.seekToNextMediaItem()
        Host.waitUntil { car.isPlaying && !car.currentMediaItem!!.mediaId.contains(station) }
        printPlayer("Next", car)
        car.seekToPreviousMediaItem()
        Host.waitUntil { car.isPlaying && car.currentMediaItem!!.mediaId.contains(station) }
        printPlayer("Previous", car)
        val heart = Host.await(car.setRating(HeartRating(true)))
        println("Heart: result=${heart.resultCode}; favorites now ${children(car, "favorites").map { it.mediaId }}")
        val session = service.get().sessions.first()
        val resumption = Host.await(service.get().SessionCallback().onPlaybackResumption(session, session.connectedControllers.first()))
        println("Resumption item: ${resumption.mediaItems.joinToString { describe(it) }}")

        // The page calls the bridge as the web player would.
        val viewModel = launcher.get().let { androidx.lifecycle.ViewModelProvider(it)[UberController::class.java] }
        val bridge = shadowOf(webView).getJavascriptInterface("superapp")
        call(bridge, "setUserId", "listener-42")
        call(bridge, "trackAdRevenue", "admob", "PLN", 0.25)
        call(bridge, "setDataSharingConsent", "")
        Host.waitUntil { viewModel.playerState.value.currentStationSlug != null }
        println("Attribution (Singular stand-in) received: ${Singular.received}")
        println("Pixels recorded by the stub: ${server.requests(".gif").map { it.substringBefore('?') }}")
        println("== Done")
    }

    private fun call(bridge: Any?, method: String, vararg args: Any) {
        bridge!!.javaClass.methods.first { it.name == method }.invoke(bridge, *args)
        println("Page called superapp.$method(${args.joinToString()})")
    }

    private fun children(browser: MediaBrowser, parentId: String, page: Int = 0, pageSize: Int = 50): List<MediaItem> =
        Host.await(browser.getChildren(parentId, page, pageSize, null)).value.orEmpty()

    private fun describe(item: MediaItem): String {
        val metadata = item.mediaMetadata
        val heart = (metadata.userRating as? HeartRating)?.let { if (it.isHeart) " ♥" else "" }.orEmpty()
        return "${item.mediaId}: ${metadata.title}" + (metadata.artist?.let { " / $it" } ?: "") + heart
    }

    private fun printPlayer(step: String, player: Player) {
        val state = when (player.playbackState) {
            Player.STATE_READY -> "READY"
            Player.STATE_BUFFERING -> "BUFFERING"
            Player.STATE_ENDED -> "ENDED"
            else -> "IDLE"
        }
        println("$step: state=$state playing=${player.isPlaying} item=${player.currentMediaItem?.mediaId} " +
            "title='${player.mediaMetadata.title}' artist='${player.mediaMetadata.artist}' album='${player.mediaMetadata.albumTitle}'")
        println("  queue: ${(0 until player.mediaItemCount).map { player.getMediaItemAt(it).mediaId.removePrefix("station_") }}")
    }
}
