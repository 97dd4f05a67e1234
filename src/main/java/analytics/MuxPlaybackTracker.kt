/*
 * Connects an ExoPlayer to Mux Data monitoring for Android Auto playback and keeps the monitor's
 * customer and video metadata in step with the current AndroidAutoPlaybackSource. State is shared
 * across calls: the attached player, the single monitor, the last source and a timestamp sent as
 * playerInitTime. A monitor is created by attachPlayer or lazily by updateSource, but only when
 * Mux is enabled and no monitor exists. releaseSession drops the monitor and the source, and
 * detachPlayer also forgets the player, so nothing restarts until attachPlayer runs again. Calls
 * may come in either order, because a source set before any player is picked up when the monitor
 * is created.
 */
package analytics

import config.HostConfig
import android.content.Context
import android.util.Log
import android.widget.FrameLayout
import androidx.media3.exoplayer.ExoPlayer
import com.mux.stats.sdk.core.model.CustomerData
import com.mux.stats.sdk.core.model.CustomerPlayerData
import com.mux.stats.sdk.core.model.CustomerVideoData
import com.mux.stats.sdk.core.model.CustomerViewData
import com.mux.stats.sdk.muxstats.MuxDataSdk
import com.mux.stats.sdk.muxstats.MuxErrorException
import com.mux.stats.sdk.muxstats.MuxStatsSdkMedia3
import com.mux.stats.sdk.muxstats.monitorWithMuxData

class MuxPlaybackTracker(
    private val applicationContext: Context,
    private val hostConfig: HostConfig,
    private val identityProvider: IdentityProvider,
) {
    /**
     * Built only on first use, when a monitor is first created, and passed to every monitor
     * afterwards.
     */
    private val layout by lazy { FrameLayout(applicationContext) }
    private var player: ExoPlayer? = null
    private var muxMonitor: MuxStatsSdkMedia3<ExoPlayer>? = null
    private var source: AndroidAutoPlaybackSource? = null
    /**
     * Set at construction and reset by each updateSource. buildSessionConfig sends it as
     * playerInitTime.
     */
    private var lastUpdateTime: Long = System.currentTimeMillis()

    /**
     * A null source yields metadata with null title, id, URL and stream type, and no view session
     * id. viewerUserId stays unset when the identity provider returns null.
     */
    private fun buildSessionConfig(source: AndroidAutoPlaybackSource?): CustomerData {
        val customer = CustomerPlayerData().apply {
            playerName = "AndroidXMedia3"
            playerVersion = "1.8.1"
            environmentKey = hostConfig.muxEnvKey
            identityProvider.getUserId()?.let { viewerUserId = it }
            playerInitTime = lastUpdateTime
            subPropertyId = "${hostConfig.appDeviceType}_android_auto"
        }
        return CustomerData(customer, buildMetadata(source), CustomerViewData().apply { viewSessionId = source?.slug })
    }

    /**
     * The player is stored even when Mux is disabled. A call made while a monitor exists only
     * replaces the stored reference and leaves the existing monitor as it is.
     */
    fun attachPlayer(player: ExoPlayer) {
        this.player = player
        if (!hostConfig.muxEnabled) {
            Log.i("MuxPlaybackTracker", "MUX disabled: OPENFM_AA_MUX_ENV_KEY is empty")
            StatsLog.log("MUX disabled: OPENFM_AA_MUX_ENV_KEY is empty")
            return
        }
        if (muxMonitor == null) {
            val playerLogLevel =
                if (hostConfig.verboseLogging) MuxDataSdk.LogcatLevel.VERBOSE else MuxDataSdk.LogcatLevel.NONE
            StatsLog.log(
                "MUX monitorWithMuxData start sourceSlug=${source?.slug} envKeyPresent=${hostConfig.muxEnvKey.isNotBlank()} logLevel=$playerLogLevel",
            )
            // The config uses whichever source is already stored, possibly null. Automatic error
            // tracking is turned off, so errors reach Mux through reportError.
            muxMonitor = player.monitorWithMuxData(
                applicationContext,
                hostConfig.muxEnvKey,
                buildSessionConfig(source),
                layout,
                null,
                playerLogLevel,
            ).apply { setAutomaticErrorTracking(false) }
            Log.i(
                "MuxPlaybackTracker",
                "MUX attached sourceSlug=${source?.slug} envKeyPresent=${hostConfig.muxEnvKey.isNotBlank()}",
            )
            StatsLog.log(
                "MUX attached sourceSlug=${source?.slug} envKeyPresent=${hostConfig.muxEnvKey.isNotBlank()} logLevel=$playerLogLevel",
            )
        }
    }

    /**
     * After this call ensureMuxStarted finds no player, so no monitor is recreated until
     * attachPlayer runs.
     */
    fun detachPlayer() {
        releaseSession()
        player = null
    }

    /**
     * With no monitor the release call is skipped, but the logs are still written. Clearing source
     * makes the next updateSource treat any source as a change.
     */
    fun releaseSession() {
        muxMonitor?.release()
        muxMonitor = null
        source = null
        Log.i("MuxPlaybackTracker", "MUX session released")
        StatsLog.log("MUX session released")
    }

    /**
     * Without a monitor the error is only logged. Log lines keep the first 120 characters of the
     * message.
     */
    suspend fun reportError(text: String, code: Int) {
        muxMonitor?.error(MuxErrorException(code, text, "android_auto_native_player"))
        Log.i("MuxPlaybackTracker", "MUX error reported code=$code message=${text.take(120)}")
        StatsLog.log("MUX error reported code=$code message=${text.take(120)}")
    }

    private fun ensureMuxStarted() {
        // Called lazily from updateSource(); starts the monitor once a player is attached and no session exists.
        val player = this.player
        if (player == null || !hostConfig.muxEnabled || muxMonitor != null) return
        val playerLogLevel =
            if (hostConfig.verboseLogging) MuxDataSdk.LogcatLevel.VERBOSE else MuxDataSdk.LogcatLevel.NONE
        StatsLog.log(
            "MUX monitorWithMuxData lazy start sourceSlug=${source?.slug} envKeyPresent=${hostConfig.muxEnvKey.isNotBlank()} logLevel=$playerLogLevel",
        )
        muxMonitor = player.monitorWithMuxData(
            applicationContext,
            hostConfig.muxEnvKey,
            buildSessionConfig(source),
            layout,
            null,
            playerLogLevel,
        ).apply { setAutomaticErrorTracking(false) }
        Log.i("MuxPlaybackTracker", "MUX session created lazily sourceSlug=${source?.slug} logLevel=$playerLogLevel")
        StatsLog.log("MUX session created lazily sourceSlug=${source?.slug} logLevel=$playerLogLevel")
    }

    /**
     * lastUpdateTime changes first, so this config and any monitor created by ensureMuxStarted
     * carry the new time. The source is stored before ensureMuxStarted runs, so a newly created
     * monitor starts with it.
     */
    fun updateSource(source: AndroidAutoPlaybackSource) {
        lastUpdateTime = System.currentTimeMillis()
        val previousSourceId = this.source?.id
        this.source = source
        val sessionConfig = buildSessionConfig(source)

        // Ensure MUX has published monitorWithMuxData at least once for this session.
        ensureMuxStarted()

        val monitor = muxMonitor ?: return
        // A repeated id only refreshes customer data. A new id, or any id when no source was
        // stored, first calls videoChange with fresh metadata.
        if (previousSourceId == source.id) {
            monitor.updateCustomerData(sessionConfig)
        } else {
            monitor.videoChange(buildMetadata(source))
            monitor.updateCustomerData(sessionConfig)
        }
        Log.i(
            "MuxPlaybackTracker",
            "MUX source updated slug=${source.slug} stationId=${source.id} reused=${previousSourceId == source.id}",
        )
        StatsLog.log(
            "MUX source updated slug=${source.slug} stationId=${source.id} reused=${previousSourceId == source.id}",
        )
    }

    /**
     * Used both for the initial session config and for videoChange.
     */
    private fun buildMetadata(source: AndroidAutoPlaybackSource?) = CustomerVideoData().apply {
        videoTitle = source?.title
        videoId = source?.id
        videoSourceUrl = source?.playbackUrl
        videoStreamType = source?.streamType
    }
}
