package analytics

import config.HostConfig
import android.content.Context
import android.util.Log
import android.widget.FrameLayout
import androidx.media3.exoplayer.ExoPlayer

/**
 * The monitor is created either in attachPlayer or lazily from updateSource, and only when
 * muxEnabled is true and a player is stored. releaseSession clears it.
 */
class MuxPlaybackTracker(
    private val applicationContext: Context,
    private val hostConfig: HostConfig,
    private val identityProvider: IdentityProvider,
) {
    private val layout by lazy { FrameLayout(applicationContext) }
    private var player: ExoPlayer? = null
    private var muxMonitor: N5.y_2? = null
    private var source: StationRepository? = null
    /**
     * Fed into every session config and refreshed on each updateSource call before the config is
     * built.
     */
    private var lastUpdateTime: Long = System.currentTimeMillis()

    /**
     * The user id is set only when the provider returns non-null. The slug is null before any
     * source is set.
     */
    private fun buildSessionConfig(source: StationRepository?): K5.e_2 {
        val customer = K5.f_2().apply {
            z("AndroidXMedia3")
            A("1.8.1")
            x(hostConfig.muxEnvKey)
            identityProvider.getUserId()?.let(::C)
            y(lastUpdateTime)
            B("${hostConfig.appDeviceType}_android_auto")
        }
        return K5.e_2(customer, buildMetadata(source), K5.h_2().apply { r(source?.slug) })
    }

    fun attachPlayer(player: ExoPlayer) {
        // The player is stored before the enabled check, so ensureMuxStarted and detachPlayer
        // still see it.
        this.player = player
        if (!hostConfig.muxEnabled) {
            Log.i("MuxPlaybackTracker", "MUX disabled: OPENFM_AA_MUX_ENV_KEY is empty")
            StatsLog.log("MUX disabled: OPENFM_AA_MUX_ENV_KEY is empty")
            return
        }
        // A repeat attach keeps the existing monitor, which stays bound to the player it was
        // created with.
        if (muxMonitor == null) {
            val playerLogLevel =
                if (hostConfig.verboseLogging) N5.n_2.k_2.VERBOSE else N5.n_2.k_2.NONE
            StatsLog.log(
                "MUX monitorWithMuxData start sourceSlug=${source?.slug} envKeyPresent=${hostConfig.muxEnvKey.isNotBlank()} logLevel=$playerLogLevel",
            )
            muxMonitor = N5.g_2.b(
                player,
                applicationContext,
                hostConfig.muxEnvKey,
                buildSessionConfig(source),
                layout,
                null,
                playerLogLevel,
            ).apply { g(false) }
            Log.i(
                "MuxPlaybackTracker",
                "MUX attached sourceSlug=${source?.slug} envKeyPresent=${hostConfig.muxEnvKey.isNotBlank()}",
            )
            StatsLog.log(
                "MUX attached sourceSlug=${source?.slug} envKeyPresent=${hostConfig.muxEnvKey.isNotBlank()} logLevel=$playerLogLevel",
            )
        }
    }

    fun detachPlayer() {
        // Releasing also clears source, so the next updateSource treats its station as new and
        // sends metadata.
        releaseSession()
        player = null
    }

    fun releaseSession() {
        muxMonitor?.f()
        muxMonitor = null
        source = null
        Log.i("MuxPlaybackTracker", "MUX session released")
        StatsLog.log("MUX session released")
    }

    suspend fun reportError(text: String, code: Int) {
        // Does nothing when no monitor exists, but the error is still logged. Only the log text is
        // cut to 120 characters.
        muxMonitor?.a(N5.q_2(code, text, "android_auto_native_player"))
        Log.i("MuxPlaybackTracker", "MUX error reported code=$code message=${text.take(120)}")
        StatsLog.log("MUX error reported code=$code message=${text.take(120)}")
    }

    private fun ensureMuxStarted() {
        // Called lazily from updateSource(); starts the monitor once a player is attached and no session exists.
        val player = this.player
        // Needs a stored player, MUX enabled, and no existing monitor. Otherwise this is a no-op.
        if (player == null || !hostConfig.muxEnabled || muxMonitor != null) return
        StatsLog.log(
            "MUX monitorWithMuxData lazy start sourceSlug=${source?.slug} envKeyPresent=${hostConfig.muxEnvKey.isNotBlank()} logLevel=VERBOSE",
        )
        muxMonitor = N5.g_2.b(
            player,
            applicationContext,
            hostConfig.muxEnvKey,
            buildSessionConfig(source),
            layout,
            null,
            N5.n_2.k_2.VERBOSE,
        ).apply { g(false) }
        Log.i("MuxPlaybackTracker", "MUX session created lazily sourceSlug=${source?.slug} logLevel=VERBOSE")
        StatsLog.log("MUX session created lazily sourceSlug=${source?.slug} logLevel=VERBOSE")
    }

    fun updateSource(source: StationRepository) {
        // Set first so the session config built below carries this timestamp.
        lastUpdateTime = System.currentTimeMillis()
        val previousSourceId = this.source?.id
        this.source = source
        val sessionConfig = buildSessionConfig(source)

        // Ensure MUX has published monitorWithMuxData at least once for this session.
        ensureMuxStarted()

        val monitor = muxMonitor ?: return
        // For the same station only the session config is resent. For a new station, metadata is
        // sent before the config.
        if (previousSourceId == source.id) {
            monitor.h(sessionConfig)
        } else {
            monitor.i(buildMetadata(source))
            monitor.h(sessionConfig)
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
     * Every field is null when no source has been set yet.
     */
    private fun buildMetadata(source: StationRepository?) = K5.g_2().apply {
        E(source?.title)
        B(source?.id)
        C(source?.playbackUrl)
        D(source?.streamType)
    }

    private companion object
}
