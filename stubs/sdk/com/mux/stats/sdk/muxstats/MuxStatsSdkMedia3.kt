// Stand-in for the Mux Data SDK for media3, which no registry here serves. Instead of sending
// quality-of-experience beacons to Mux, a monitor keeps them in [MuxStatsSdkMedia3.events]: the
// player's play, pause and error events, video changes and errors reported by the app, each with
// the environment key, viewer and video id they would be sent under.
package com.mux.stats.sdk.muxstats

import android.content.Context
import android.view.View
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.mux.stats.sdk.core.model.CustomerData
import com.mux.stats.sdk.core.model.CustomerVideoData

object MuxDataSdk {
    enum class LogcatLevel { NONE, DEBUG, VERBOSE }
}

class MuxErrorException(val code: Int, override val message: String, val context: String?) : Exception(message)

fun ExoPlayer.monitorWithMuxData(
    context: Context,
    envKey: String,
    customerData: CustomerData,
    playerView: View?,
    customOptions: Any?,
    logLevel: MuxDataSdk.LogcatLevel,
): MuxStatsSdkMedia3<ExoPlayer> = MuxStatsSdkMedia3(this, envKey, customerData)

class MuxStatsSdkMedia3<P : Player>(
    private val player: P,
    private val envKey: String,
    private var customerData: CustomerData,
) {
    private var automaticErrorTracking = true
    private val listener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) = beacon(if (isPlaying) "playing" else "pause")

        override fun onPlayerError(error: PlaybackException) {
            if (automaticErrorTracking) beacon("error ${error.errorCode}")
        }
    }

    init {
        player.addListener(listener)
        beacon("viewstart")
    }

    fun setAutomaticErrorTracking(enabled: Boolean) {
        automaticErrorTracking = enabled
    }

    fun updateCustomerData(data: CustomerData) {
        customerData = data
    }

    fun videoChange(videoData: CustomerVideoData) {
        customerData.customerVideoData = videoData
        beacon("videochange")
    }

    fun error(exception: MuxErrorException) = beacon("error ${exception.code} ${exception.message}")

    fun release() {
        player.removeListener(listener)
        beacon("viewend")
    }

    private fun beacon(event: String) {
        events += "$event env=$envKey viewer=${customerData.customerPlayerData?.viewerUserId} video=${customerData.customerVideoData?.videoId}"
    }

    companion object {
        /** Every beacon recorded by any monitor, in order. */
        val events: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    }
}
