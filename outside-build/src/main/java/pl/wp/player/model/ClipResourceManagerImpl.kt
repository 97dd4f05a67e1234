/*
 * Decides which clip plays next in a session that mixes ad clips with one main video, keeping all
 * state in a ClipResources value that each choice replaces with a new instance. chooseNextClip
 * looks at the first available ad to pick the midroll or preroll path, then builds resources for a
 * fitting ad, removing it from the list, or for the main video. finishedPlaying then moves the
 * current ad's segments from remaining to played. Tracking, capping requests and click-throughs
 * all read the same current clip. With clipResources null, most queries yield zero, empty, false
 * or defaults.
 */
package pl.wp.player.model

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import lib.player.core.layout.clip.ClipLayoutInitData
import org.joda.time.DateTime
import pl.wp.player.entity.ClipType
import pl.wp.player.exception.MissingCappingUrlException
import pl.wp.player.model.ads.Advertisement
import pl.wp.player.view.controlpanel.MinimalAge
import sdk.player.core.analytics.AnalyticsHolder
import sdk.player.core.analytics.events.MissingCappingUrlEvent
import sdk.player.core.analytics.events.ads.AdsBlockPlayingEvent
import sdk.player.core.settings.WpPlayerSettings
import sdk.player.core.tracking.TrackingEventService
import sdk.player.core.ui.BrowserService

class ClipResourceManagerImpl(
    private val trackingEventService: TrackingEventService,
    private val browserService: BrowserService,
    private val wpPlayerSettings: WpPlayerSettings
) : ClipResourceManager {

    override var clipResources: ClipResources? = null
    override var averageMidrollVideoLoadingTimeInMillis: Long = 0

    override val clipEvents = PublishSubject.create<ClipEvent>()
    private val clickThroughEvents = PublishSubject.create<Unit>()
    /**
     * Length of one ad segment, used to turn segment counts into time budgets.
     */
    private val AD_SEGMENT_DURATION_IN_MILLIS = 15_000
    /**
     * Becomes true after the first finished clip that is an ad; nothing here resets it, not even
     * removeSavedClipInformation.
     */
    private var hasPlayedAd = false

    override val clickThroughs: Observable<Unit>
        get() = clickThroughEvents

    override val clipLayoutInitData: ClipLayoutInitData
        get() = clipResources?.currentClip?.clipLayoutInitData ?: ClipLayoutInitData(ClipType.MAIN)

    override val mainVideoTitle: String?
        get() = getMainVideo()?.title

    override val mainVideoDescription: String?
        get() = getMainVideo()?.description

    override val mainVideoMinimalAge: MinimalAge
        get() = getMainVideo()?.minimalAge ?: MinimalAge.DEFAULT

    override val clipCover: String?
        get() = getMainVideo()?.screenshotUrl

    private fun getAvailableAds(): List<Advertisement> = clipResources?.adsInfo?.availableAds.orEmpty()

    private fun getAdsCount(): Int = getAvailableAds().size

    private fun getAvailableAdsSegmentCount(): Int = getAvailableAds().map { it.segmentCount }.sum()

    private fun isNextAdMidrollVideo() = getAvailableAds().firstOrNull()?.clipLayoutInitData?.clipType == ClipType.MIDROLL_VIDEO

    /**
     * True while some ad still fits the remaining budget, or while the main video has not yet
     * become the current clip.
     */
    override fun hasMoreToPlay(): Boolean {
        return clipResources?.run {
            canPlayNextAd() || (mainVideo != null && currentClip != mainVideo)
        } ?: false
    }

    private fun getSegmentCount(): Int = clipResources?.adsInfo?.segmentCount ?: 0

    private fun getPlayedSegmentCount(): Int = clipResources?.adsInfo?.playedSegmentCount ?: 0

    private fun getRemainingSegmentCount(): Int = clipResources?.adsInfo?.remainingSegmentCount ?: 0

    private fun getRemainingAdsSegmentCount(): Int = clipResources?.remainingAdsSegmentCount ?: 0

    private fun getNextAdSegmentCount(): Int = getAvailableAds().firstOrNull()?.segmentCount ?: 0

    private fun getCurrentAdSegmentCount(): Int = clipResources?.currentClip?.let { if (it is Advertisement) it.segmentCount else 0 } ?: 0

    private fun getAdBlockEndInMillis(): Long = clipResources?.adBlockEndInMillis ?: 0

    private fun getCappingUrl(): String? = clipResources?.adsInfo?.cappingUrl

    private fun getMainVideo() = clipResources?.mainVideo

    /**
     * The first value is a duration despite its name: for a 2-segment ad it is 30000 ms. If the
     * block ends 60 s from now and loading averages 5000 ms, then 60000 > 35000 and the ad can
     * play. first() needs a non-empty list, which chooseNextClip ensures by reaching here only
     * when a first ad exists.
     */
    private fun canPlayMidrollVideoAd(): Boolean {
        val midrollVideoAdSegmentCount = getAvailableAds().first().segmentCount * AD_SEGMENT_DURATION_IN_MILLIS
        val adBlockEnd = getAdBlockEndInMillis()

        return adBlockEnd - DateTime.now().millis > averageMidrollVideoLoadingTimeInMillis + midrollVideoAdSegmentCount
    }

    private fun chooseMainVideoClipWithPrerolls() {
        // Reports only at the start of a block, before any segment has been consumed.
        if (getPlayedSegmentCount() == 0) {
            reportAdsBlockPlaying()
        }

        val resources = if (canPlayNextAd()) {
            // canPlayNextAd has already confirmed that some ad fits, so the search finds one; it
            // takes the first fitting ad in list order, which may not be the head of the list.
            videoAdClipResources(getAvailableAds().firstOrNull { it.segmentCount <= getRemainingAdsSegmentCount() }!!)
        } else {
            mainVideoClipResources()
        }

        clipResources = resources
    }

    private fun chooseMidrollClip() {
        val resources = if (canPlayMidrollVideoAd() && canPlayNextAd()) {
            videoAdClipResources(getAvailableAds().firstOrNull { it.segmentCount <= getRemainingAdsSegmentCount() }!!)
        } else {
            mainVideoClipResources()
        }
        clipResources = resources
    }

    private fun reportAdsBlockPlaying() {
        val event = AdsBlockPlayingEvent(
                adsBlockCount = getAdsCount(),
                segmentCount = getAvailableAdsSegmentCount(),
                playedSegmentCount = getPlayedSegmentCount(),
                remainingSegmentCount = getRemainingSegmentCount()
            )

        // Prints to standard output when no analytics logger is installed.
        AnalyticsHolder.logger?.log(event) ?: println(event.toString())
    }

    /**
     * Example: played 2, remaining 6, current ad of 2 segments gives 4 and 4. A non-ad current
     * clip adds nothing, and a null adsInfo stays null.
     */
    private fun consumeCurrentAdSegments() {
        clipResources = clipResources?.copy(
            adsInfo = clipResources?.adsInfo?.copy(
                playedSegmentCount = getPlayedSegmentCount() + getCurrentAdSegmentCount(),
                remainingSegmentCount = getRemainingSegmentCount() - getCurrentAdSegmentCount()
            )
        )
    }

    override fun removeSavedClipInformation() {
        clipResources = null
    }

    override fun isMainVideoLiveStream(): Boolean = getMainVideo() is LiveStream

    /**
     * The type of the head of the ad list picks the path; an empty list takes the preroll path,
     * which falls back to the main video.
     */
    override fun chooseNextClip() {
        val isMidrollVideo = isNextAdMidrollVideo()

        if (isMidrollVideo) {
            chooseMidrollClip()
        } else if (!isMidrollVideo) {
            chooseMainVideoClipWithPrerolls()
        }
    }

    /**
     * adsInfo is set to null, so canPlayNextAd stays false after this until new resources are
     * assigned.
     */
    private fun mainVideoClipResources(): ClipResources {
        val mainVideo = getMainVideo()
        val clipConfig = clipResources?.clipConfig
        val clipMetadata = clipResources?.clipMetadata
        val adBlockEndInMillis = calculateAdBlockEndInMillis()
        val isDaiAdBlock = isDaiAdBlock()

        return ClipResources(
            currentClip = mainVideo,
            clipMetadata = clipMetadata,
            clipConfig = clipConfig,
            mainVideo = mainVideo,
            adsInfo = null,
            adBlockEndInMillis = adBlockEndInMillis,
            isDaiAdBlock = isDaiAdBlock
        )
    }

    /**
     * A DAI block keeps its stored end time. Otherwise the end is recomputed from now on every
     * choice: 3 remaining ad segments give now + 45000 ms.
     */
    private fun calculateAdBlockEndInMillis()
            = if (isDaiAdBlock()) clipResources?.adBlockEndInMillis ?: 0
              else DateTime.now().millis + getRemainingAdsSegmentCount() * AD_SEGMENT_DURATION_IN_MILLIS

    private fun isDaiAdBlock() = clipResources?.isDaiAdBlock ?: false

    /**
     * The chosen ad is taken out of the available list, so it cannot be chosen again. The segment
     * counters are carried over unchanged until finishedPlaying consumes them.
     */
    private fun videoAdClipResources(userNextAd: Advertisement): ClipResources {
        val clipConfig = clipResources?.clipConfig
        val clipMetadata = clipResources?.clipMetadata
        val mainVideo = getMainVideo()
        val adsInfo = AdsInfo(
            segmentCount = getSegmentCount(),
            playedSegmentCount = getPlayedSegmentCount(),
            remainingSegmentCount = getRemainingSegmentCount(),
            availableAds = getAvailableAds() - userNextAd,
            cappingUrl = getCappingUrl()
        )
        val adBlockEndInMillis = calculateAdBlockEndInMillis()
        val isDaiAdBlock = isDaiAdBlock()

        return ClipResources(
            currentClip = userNextAd,
            clipMetadata = clipMetadata,
            clipConfig = clipConfig,
            mainVideo = mainVideo,
            adsInfo = adsInfo,
            adBlockEndInMillis = adBlockEndInMillis,
            isDaiAdBlock = isDaiAdBlock
        )
    }

    /**
     * Needs to run when a clip ends and before the next chooseNextClip, so the counters include
     * the ad that just played.
     */
    override fun finishedPlaying() {
        consumeCurrentAdSegments()

        if (!hasPlayedAd) {
            hasPlayedAd = clipResources?.currentClip?.clipLayoutInitData?.isAd() == true
        }
    }

    /**
     * Also false when adsInfo is null, even if ads are listed.
     */
    private fun canPlayNextAd(): Boolean = getAvailableAds().isNotEmpty() && clipResources?.adsInfo != null && getAvailableAds().any { it.segmentCount <= getRemainingAdsSegmentCount() }

    override fun disposeTrackingSubscriptions() {
        trackingEventService.onDestroy()
    }

    /**
     * Only advertisements supply URLs, so nothing is sent while another kind of clip is current.
     */
    override fun trackEvent(event: ClipEvent) {
        getEventTrackingUrls(event).forEach {
            trackingEventService.trackEvent(
                trackingUrl = it,
                clipEvent = event,
                presentedClipType = clipResources?.currentClip?.clipLayoutInitData?.clipType
            )
        }
    }

    /**
     * Fires only once no further ad fits the budget. A missing capping URL is logged as an
     * analytics event instead.
     */
    override fun sendCappingRequestIfNeeded() {
        if (isPrerollCappingEnabledAndLastAdHasBeenPlayed() || isMidrollCappingEnabledAndLastClipWasMidroll()) {
            getCappingUrl()?.let {
                trackingEventService.sendCappingRequest(it)
            } ?: run {
                reportMissingCappingUrlEvent()
            }
        }
    }

    private fun isPrerollCappingEnabledAndLastAdHasBeenPlayed(): Boolean {
        return wpPlayerSettings.prerollAdsRequestParams?.cappingEnabled == true &&
                hasPlayedAd &&
                !canPlayNextAd()
    }

    private fun isMidrollCappingEnabledAndLastClipWasMidroll(): Boolean {
        return wpPlayerSettings.midrollAdsRequestParams?.cappingEnabled == true &&
                clipResources?.isCurrentClipMidroll == true &&
                !canPlayNextAd()
    }

    private fun reportMissingCappingUrlEvent() {
        val event = MissingCappingUrlEvent(MissingCappingUrlException())

        AnalyticsHolder.logger?.log(event) ?: println(event.toString())
    }

    override fun wasClipInfoRetrieved(): Boolean = clipResources != null

    private fun getClickThroughUrl(): String? = (clipResources?.currentClip as? Clickable)?.clickThroughUrl

    /**
     * Does nothing unless the current clip is Clickable and has a URL. The click-through is
     * emitted before the success check and before the browser opens.
     */
    override fun onClickThrough() {
        getClickThroughUrl()?.let {
            clickThroughEvents.onNext(Unit)
            pushSuccessEventForCPV_CVAd()
            browserService.open(it)
        }
    }

    private fun pushSuccessEventForCPV_CVAd() {
        // Compares the lower-cased ad title with a fixed marker; on a match the ad is flagged as
        // clicked and Success is pushed to clipEvents.
        val isCPVorCv = clipResources?.adTitle?.toLowerCase() == "prerollcpv_cv"
        if (isCPVorCv) {
            clipResources?.isAdClicked = true
            clipEvents.onNext(ClipEvent.Success)
        }
    }

    private fun getEventTrackingUrls(event: ClipEvent): List<String> {
        val urls = (clipResources?.currentClip as? Advertisement)?.getEventTrackingUrls(event)
        return urls ?: listOf()
    }
}
