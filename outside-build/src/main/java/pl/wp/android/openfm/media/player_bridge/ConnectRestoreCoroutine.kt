/*
 * Decides what to do with playback after a controller connects, once the station catalog has been
 * fetched on the IO dispatcher. The caller passes the service's player command count at connect
 * time as connectedAt, plus a shared newConnection flag. The branches are tried in order: skip the
 * restore, restore retained native playback, or prepare a resume station. Browse subscribers are
 * notified only when the fetch succeeded.
 */
package pl.wp.android.openfm.media.player_bridge

import androidx.media3.session.MediaSession
import analytics.StatsLog
import io.sentry.android.core.SentryLogcatAdapter
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.jalrevik.PlayerState

/**
 * Runs after a controller connects: loads the station catalog in the background,
 * then restores retained playback or prepares the resume station when a restore
 * was requested, and notifies browse subscribers after a successful load.
 */
internal suspend fun connectRestoreCoroutine(
    service: InjectedMediaSessionService,
    info: MediaSession.ControllerInfo,
    connectedAt: Long,
    newConnection: Ref.BooleanRef,
    restoreRequested: Boolean,
) {
    service.logInfoFor("Background station fetch started for controller=${info.packageName}")
    // The fetch result drives both the resume-station branch and the final browse notifications.
    val success = withContext(Dispatchers.IO) { fetchStationsCoroutine(service) }
    val repo = service.stationRepository
    val loaded = repo.isCatalogLoaded
    val stationsSize = repo.stations.size
    val groupsSize = repo.groups.size
    service.logInfoFor("Background station fetch finished success=$success loaded=$loaded stations=$stationsSize groups=$groupsSize")
    // Any player command issued since the connect means the user already acted.
    val manualInteractionAfterConnect = service.playerCommandCount != connectedAt
    // Restore is allowed only on a fresh connection with no command since connecting. For example,
    // connectedAt 5 with the count still 5 keeps it, but a count of 6 cancels it.
    val shouldRestore = newConnection.element && !manualInteractionAfterConnect
    if (restoreRequested && !shouldRestore) {
        service.logInfoFor(
            "Skipping playback restore after controller connect newConnection=${newConnection.element} userActed=$manualInteractionAfterConnect"
        )
        StatsLog.log(
            "Skipping playback restore after controller connect newConnection=${newConnection.element} userActed=$manualInteractionAfterConnect currentSlug=${service.playerState.value.currentStationSlug}"
        )
    } else if (restoreRequested && service.customPlayer.hasRetainedPlayback()) {
        val restored = service.customPlayer.restoreRetainedPlayback()
        service.logInfoFor("Restored retained native playback after Android Auto reconnect: restored=$restored catalogReady=$success")
    } else if (success && restoreRequested && !service.customPlayer.hasRetainedPlayback()) {
        val station = service.resolveResumeStationFor()
        if (station != null) {
            // Autoplay applies when the player was already playing or a persisted resume exists;
            // otherwise playStationFor gets autoplay=false.
            val shouldAutoplay = service.playerState.value.playbackState == PlayerState.PlaybackState.PLAYING || service.playbackSessionStore.hasResume()
            val slug = station.slug
            service.logInfoFor(
                "Preparing native station for Android Auto: $slug, autoplay=$shouldAutoplay persistedResume=${service.playbackSessionStore.hasResume()}"
            )
            service.playStationFor(station, pushMetadata = false, autoplay = shouldAutoplay)
        } else {
            SentryLogcatAdapter.w("OpenFMService", "No resume station resolved for Android Auto after catalog fetch")
        }
    }
    if (success) {
        service.logInfoFor("notifyRootChildrenChanged after successful fetch")
        service.notifyRootChildrenChangedFor()
        val session = service.session
        if (session != null) {
            // Favorites subscribers are told the current favorites count as the child count; this
            // is skipped when no session exists.
            session.notifyChildrenChanged("favorites", service.stationRepository.favorites.size, service.libraryParamsFor())
        }
    }
}
