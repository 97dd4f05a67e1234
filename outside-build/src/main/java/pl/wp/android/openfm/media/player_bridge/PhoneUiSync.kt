/*
 * Routes commands from the phone UI to Android Auto playback. handle logs the current state, drops
 * every command while Android Auto is disconnected, and dispatches play, pause, next, previous or
 * a chosen station. playPhoneUiStation loads stations and resolves the slug. It then either
 * resumes the already-active native station or starts the station through playStation. Play and
 * pause act on native playback when it is active. Otherwise, play resolves a station to resume.
 */
package pl.wp.android.openfm.media.player_bridge

import androidauto.PhoneUiCommand
import analytics.StatsLog
import android.util.Log
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun InjectedMediaSessionService.handle(command: PhoneUiCommand) {
    // These snapshot values feed only the log line; the connection check below reads the state
    // again.
    val androidAutoConnected = androidAutoState.connected.value
    val currentStationSlug = playerState.value.currentStationSlug
    val nativeActive = customPlayer.isNativePlaybackActive()
    val playbackMode = playerState.value.playbackMode
    Log.i(
        "OpenFMService",
        "Phone UI sync command received command=$command aaConnected=$androidAutoConnected currentSlug=$currentStationSlug nativeActive=$nativeActive mode=$playbackMode"
    )
    if (!androidAutoState.connected.value) {
        Log.i("OpenFMService", "Ignoring phone UI sync command because Android Auto is disconnected")
        return
    }

    when (command) {
        is PhoneUiCommand.PlayStation -> playPhoneUiStation(command)
        PhoneUiCommand.Play -> {
            if (customPlayer.isNativePlaybackActive()) {
                Log.i("OpenFMService", "Phone UI sync -> Android Auto play")
                customPlayer.play()
            } else {
                // Without active native playback, play restarts the resolved station natively with
                // autoplay, and only warns when no station resolves.
                val stationToResume = resolvePlaybackStation()
                if (stationToResume != null) {
                    Log.i("OpenFMService", "Phone UI sync -> resume native station ${stationToResume.slug}")
                    playStation(
                        station = stationToResume,
                        preserveNativePlayback = false,
                        autoplay = true,
                    )
                } else {
                    SentryLogcatAdapter.w("OpenFMService", "Phone UI sync -> play requested but no resume station could be resolved")
                }
            }
        }

        PhoneUiCommand.Pause -> {
            if (customPlayer.isNativePlaybackActive()) {
                Log.i("OpenFMService", "Phone UI sync -> Android Auto pause")
                customPlayer.pause()
            } else {
                // Unlike play, pause is not turned into a station change when native playback is
                // inactive.
                Log.i("OpenFMService", "Phone UI sync -> pause ignored because native playback is inactive")
            }
        }

        PhoneUiCommand.Next -> {
            Log.i("OpenFMService", "Phone UI sync -> Android Auto next")
            // Next and previous pass +1 and -1 to skipPhoneUiStation, with no native-playback
            // check here.
            skipPhoneUiStation(direction = 1)
        }

        PhoneUiCommand.Previous -> {
            Log.i("OpenFMService", "Phone UI sync -> Android Auto previous")
            skipPhoneUiStation(direction = -1)
        }
    }
}

private suspend fun InjectedMediaSessionService.playPhoneUiStation(command: PhoneUiCommand.PlayStation) {
    withContext(Dispatchers.IO) {
        stationRepository.loadStations()
    }
    // The command's stationId is looked up as a slug; an unknown id is reported and playback is
    // left unchanged.
    val station = stationRepository.findBySlug(command.stationId)
    if (station == null) {
        SentryLogcatAdapter.w("OpenFMService", "Phone UI sync requested unknown station: ${command.stationId}")
        return
    }

    val currentStationSlug = playerState.value.currentStationSlug
    // A station already playing natively is not prepared again: autoplay true only calls play, and
    // autoplay false leaves it as it is.
    if (currentStationSlug == station.slug && customPlayer.isNativePlaybackActive()) {
        Log.i(
            "OpenFMService",
            "Phone UI sync requested already-active native station=${station.slug} autoplay=${command.autoplay}",
        )
        if (command.autoplay) {
            customPlayer.play()
        }
        return
    }

    Log.i(
        "OpenFMService",
        "Phone UI sync -> Android Auto station=${station.slug} autoplay=${command.autoplay}",
    )
    StatsLog.log(
        "Phone UI sync -> Android Auto station=${station.slug} autoplay=${command.autoplay}",
    )
    playStation(station, preserveNativePlayback = false, autoplay = command.autoplay)
}
