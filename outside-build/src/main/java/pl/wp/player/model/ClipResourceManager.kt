package pl.wp.player.model

import io.reactivex.Observable

import lib.player.core.layout.clip.ClipLayoutInitData

import pl.wp.player.view.controlpanel.MinimalAge

interface ClipResourceManager {

    /**
     * Contains the clip resources that are used to play video.
     */
    var clipResources: ClipResources

    val mainVideoMinimalAge: MinimalAge

    /**
     * Description, title and cover are nullable, so callers must handle clips that lack them.
     */
    val mainVideoDescription: String?

    val mainVideoTitle: String?

    val clipCover: String?

    val isMainVideoLiveStream: Boolean

    val clipEvents: Observable<ClipEvent>

    val clickThroughs: Observable<Unit>

    val clipLayoutInitData: ClipLayoutInitData

    /**
     * Contains the average value of midroll clip loading time in millis.
     */
    var averageMidrollVideoLoadingTimeInMillis: Long

    /**
     * Select the next clip from the list of available clips.
     */
    fun chooseNextClip()

    fun onClickThrough()

    fun hasMoreToPlay(): Boolean

    fun trackEvent(event: ClipEvent)

    fun removeSavedClipInformation()

    fun wasClipInfoRetrieved(): Boolean

    fun sendCappingRequestIfNeeded()

    fun disposeTrackingSubscriptions()

    /**
     * Indicates the playback as finished
     */
    fun finishedPlaying()
}
