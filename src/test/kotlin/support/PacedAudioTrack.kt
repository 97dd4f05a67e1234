package support

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioTrack

/**
 * The audio output device: Robolectric's AudioTrack plays everything written to it at once, which
 * runs a live stream to its end in a moment. This one plays at the stream's own rate on the
 * test's clock, as a device does.
 */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack
    private var playedFrames = 0L
    private var playingSinceMs = -1L

    @Implementation
    override fun play() {
        super.play()
        playingSinceMs = SystemClock.uptimeMillis()
    }

    @Implementation
    fun pause() {
        playedFrames = framesPlayed()
        playingSinceMs = -1
        Shadow.directlyOn<Unit, AudioTrack>(track, AudioTrack::class.java, "pause")
    }

    @Implementation
    override fun flush() {
        super.flush()
        playedFrames = 0
        if (playingSinceMs >= 0) playingSinceMs = SystemClock.uptimeMillis()
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int = framesPlayed().toInt()

    private fun framesPlayed(): Long {
        val running = if (playingSinceMs < 0) 0 else (SystemClock.uptimeMillis() - playingSinceMs) * track.sampleRate / 1000
        return minOf(super.getPlaybackHeadPosition().toLong(), playedFrames + running)
    }
}
