package pl.wp.android.openfm.media.player_bridge

import android.net.Uri
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaSession
import analytics.StatsLog

/**
 * Coroutine body for [InjectedMediaSessionService]'s onAddMediaItems.
 *
 * Loads the station catalog, then resolves each requested item: a known station
 * becomes the current station in the player state and is replaced by its station
 * item; an unknown station slug gets a stream URI and playable metadata built from
 * the slug; items that are not stations are passed through unchanged.
 */
internal suspend fun addMediaItemsCoroutine(
    mediaItems: List<MediaItem>,
    controller: MediaSession.ControllerInfo,
    service: InjectedMediaSessionService,
): List<MediaItem> {
    // The request details are captured before loadCatalog, so catalogLoaded in this log shows the
    // state when the request arrived.
    val mediaIds = mediaItems.map(MediaItem::mediaId)
    val callerPackage = controller.packageName
    val slug = service.playerState.value.currentStationSlug
    val catalogLoaded = service.stationRepository.isCatalogLoaded
    StatsLog.log(
        "onAddMediaItems request mediaIds=$mediaIds controller=$callerPackage currentSlug=$slug catalogLoaded=$catalogLoaded"
    )
    // The result only feeds the unknown-slug warning. Items are resolved even when loading fails,
    // and unknown slugs then fall back to a direct stream URI.
    val loaded = service.stationRepository.loadCatalog()
    val out = ArrayList<MediaItem>(mediaItems.size)
    for (item in mediaItems) {
        val mediaId = item.mediaId
        val idSlug = StationRepository.slugFromMediaId(mediaId)
        val updated = if (idSlug != null) {
            val station = service.stationRepository.stationForSlug(idSlug)
            if (station != null) {
                // Prefer the browse context passed in the item's extras, else derive it from the media id.
                val context = item.mediaMetadata.extras?.getString("pl.wp.android.openfm.extra.BROWSE_CONTEXT_ID")
                    ?: StationRepository.browseContextFromMediaId(mediaId)
                Log.i("OpenFMService", "onAddMediaItems -> $idSlug context=$context")
                val current = service.playerState.value
                // Each known station overwrites the current station, so when several station items
                // arrive, the last one wins. nativePlaybackConfirmed is cleared for every station
                // selected here.
                service.playerState.value = current.copy(
                    currentStationSlug = station.slug,
                    currentStationName = station.name,
                    isCurrentStationFavorite = service.stationRepository.isFavorite(station),
                    nativePlaybackConfirmed = false,
                )
                // The returned item carries the media id built from the slug, not the requested
                // id, so any id for the same station resolves to the same item.
                StationRepository.mediaIdFor(station.slug).let { stationMediaId ->
                    service.stationItemFor(station, context).buildUpon().setMediaId(stationMediaId).build()
                }
            } else {
                val stations = service.stationRepository.stations.size
                val currentSlug = service.playerState.value.currentStationSlug
                StatsLog.logWarning(
                    "onAddMediaItems unknown station slug=$idSlug mediaId=$mediaId" +
                        " catalogReady=$loaded stations=$stations currentSlug=$currentSlug"
                )
                // The item keeps its other fields. Its URI and title come from the slug, and it is
                // marked playable.
                item.buildUpon().setUri(Uri.parse(StationRepository.uriFor(idSlug)))
                    .setMediaMetadata(item.mediaMetadata.buildUpon().setTitle(idSlug).setIsPlayable(true).build())
                    .build()
            }
        } else {
            StatsLog.logWarning("onAddMediaItems non-station mediaId=$mediaId")
            // Non-station ids are returned untouched, so the output keeps the input's order and
            // size.
            item
        }
        out += updated
    }
    return out
}
