/*
 * Plays audio-only clips on the base media-player view. load stores the source URL, which url
 * exposes, and then hands the source to the base class. audioView lazily casts the result of
 * getMediaPlayer to AudioPlayerFacade, so that result must be one. setSource builds a media source
 * for each URI and gives it to the audio player, and clearDataSource undoes this with a null
 * source and the same -1 value. getExoPlayer reaches the ExoPlayer through reflection.
 */
package pl.wp.player.view.mediaplayer.impl.audioplayer

import android.net.Uri
import android.os.Handler
import android.view.ViewGroup
import com.devbrackets.android.exomedia.core.api.AudioPlayerApi
import com.devbrackets.android.exomedia.core.exoplayer.ExoMediaPlayer
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import io.reactivex.Observable
import n.f.a.a.a
import n.f.a.a.j.b
import n.f.a.a.j.c
import n.f.a.a.j.d_2
import pl.wp.player.view.mediaplayer.AudioPlayerView
import pl.wp.player.view.mediaplayer.impl.base.AudioSource
import pl.wp.player.view.mediaplayer.impl.base.BaseMediaPlayerView
import pl.wp.player.view.mediaplayer.impl.base.MediaPlayerFacade
import pl.wp.player.view.mediaplayer.inspector.PlayerInspector
import pl.wp.player.view.mediaplayer.inspector.SourceHolder

internal class MediaPlayerAudioOnlyViewImpl(mediaPlayerViewLayer: ViewGroup) : BaseMediaPlayerView(mediaPlayerViewLayer), AudioPlayerView, d_2, b, c {

    /**
     * This is resolved on first use and then cached, so if getMediaPlayer later returns a new
     * player, this still points at the first one.
     */
    private val audioView by lazy {
        val audioPlayerFacade = getMediaPlayer() as AudioPlayerFacade
        audioPlayerFacade.audioPlayer
    }

    /**
     * This is null until load runs, and it keeps the last loaded URL even after clearDataSource.
     */
    private var currentUrl: String? = null

    private val appContext = mediaPlayerViewLayer.context.applicationContext

    private val sourceHolder = SourceHolder()

    private val playerInspector = PlayerInspector(sourceHolder)

    override val url: String?
        get() = currentUrl

    /**
     * The URL is stored before delegating, so url already returns it while the base load runs.
     */
    override fun load(audioSource: AudioSource): Observable<Long> {
        currentUrl = audioSource.url
        return super.load(audioSource)
    }

    override fun createMediaPlayer(group: ViewGroup): MediaPlayerFacade {
        return MediaPlayerFacade.Builder(group)
            .withEventListener(null)
            .withAudioPlayer(a(group.context.applicationContext))
            .build()
    }

    override fun releasePlayer() {
        getMediaPlayer().release()
    }

    override fun setSource(uri: Uri, mimeType: String?, tag: Any?) {
        // A new factory, Handler and bandwidth meter are made on every call. Handler() binds to
        // the calling thread's looper, so the caller's thread needs one, and a failure here
        // escapes the try below rather than reaching failClipLoad.
        val mediaSource = MediaSourceFactory(tag).generate(appContext, Handler(), uri, DefaultBandwidthMeter())
        try {
            audioView.b.setDataSource(uri, mediaSource)
            audioView.c = -1L
        } catch (ex: Exception) {
            // The pending load is cleared before it is failed, so each failure is reported at most
            // once.
            failClipLoad(ex)
        }
    }

    override fun getExoPlayer(): ExoPlayer {
        // The ExoPlayer instance is not exposed by the audio player, so it is read from private fields via reflection.
        val audioPlayerApiField = a::class.java.getDeclaredField("b")
        audioPlayerApiField.isAccessible = true
        val audioPlayerApi = audioPlayerApiField.get(audioView) as AudioPlayerApi

        // The second lookup uses the runtime class of the returned value. The third uses
        // ExoMediaPlayer directly, so a field named player must be declared on that class itself,
        // or getDeclaredField throws NoSuchFieldException.
        val exoMediaPlayerField = audioPlayerApi::class.java.getDeclaredField("exoMediaPlayer")
        exoMediaPlayerField.isAccessible = true
        val exoMediaPlayer = exoMediaPlayerField.get(audioPlayerApi) as ExoMediaPlayer

        val exoPlayerField = ExoMediaPlayer::class.java.getDeclaredField("player")
        exoPlayerField.isAccessible = true
        return exoPlayerField.get(exoMediaPlayer) as ExoPlayer
    }

    override fun clearDataSource() {
        audioView.b.setDataSource(null)
        audioView.c = -1L
    }
}
