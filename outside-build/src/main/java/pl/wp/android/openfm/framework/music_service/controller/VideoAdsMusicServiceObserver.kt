/*
 * Updates the music service according to a video-ad flag fixed at construction, so each instance
 * always takes the same branch. With an ad playing it updates the playing status and forces the
 * notification to clear; otherwise it reports normal playback.
 */
package pl.wp.android.openfm.framework.music_service.controller

import radio.lib.app.framework.media.service.MusicService
import radio.lib.app.framework.media.service.session.VideoAdsController

internal class VideoAdsMusicServiceObserver(
    private val videoAdsController: VideoAdsController,
    private val isPlayingVideoAd: Boolean
) : (MusicService) -> Unit {
    override fun invoke(musicService: MusicService) {
        if (isPlayingVideoAd) {
            videoAdsController.musicServiceHolder.musicServiceUpdater.updateIsPlaying(musicService, forceClearNotification = true)
        } else {
            videoAdsController.musicServiceHolder.musicServiceUpdater.updatePlaying(musicService)
        }
    }
}
