/*
 * Runs the full-screen player screen: it shows the current station, its track list, a pager
 * holding the cover and a rectangle ad, and the playback, favorite and station-switch controls. In
 * onViewCreated it picks which station to load from the navigation arguments, but only when the
 * view model has no stream request yet. It then routes buttons, swipes, pager selections and back
 * presses to BigPlayerViewModel and to adViewModel. State changes flow back through
 * selectSubscribe, asyncSubscribe and invalidate, which update the views. The preroll presenter is
 * attached and bound last, paused and resumed with the fragment, and unsubscribed in
 * onDestroyView.
 */
package pl.wp.android.openfm.ui.bigplayer

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.Toast
import androidx.activity.addCallback
import androidx.annotation.DrawableRes
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.airbnb.mvrx.Fail
import com.airbnb.mvrx.Success
import com.airbnb.mvrx.fragmentViewModel
import com.airbnb.mvrx.withState
import com.jakewharton.rxbinding3.viewpager.pageSelections
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.android.synthetic.main.fragment_big_player.*
import kotlinx.android.synthetic.main.view_cover.view.*
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf
import pl.wp.android.openfm.R
import pl.wp.android.openfm.framework.player.preroll.BigPlayerPresenter
import pl.wp.android.openfm.framework.player.preroll.PrerollView
import pl.wp.android.openfm.ui.ads.AdState
import pl.wp.android.openfm.ui.ads.loader.AdService
import pl.wp.android.openfm.ui.ads.loader.InterstitialAdHelper
import pl.wp.android.openfm.ui.base.BaseEpoxyFragment
import pl.wp.android.openfm.ui.base.core.MvRxEpoxyController
import pl.wp.android.openfm.ui.bigplayer.pager.PlayerInfoHolder
import pl.wp.android.openfm.ui.common.OnSwipeTouchListener
import pl.wp.android.openfm.ui.common.background.BackgroundAnimator
import pl.wp.android.openfm.ui.main.MainState
import pl.wp.android.openfm.ui.miniplayer.MiniPlayerHost
import pl.wp.android.openfm.ui.toast.ToastPresenter
import pl.wp.android.openfm.utils.extensions.createEpoxyController
import pl.wp.android.openfm.utils.extensions.hideBottomNavViewWithAnimation
import pl.wp.android.openfm.utils.extensions.reportAsError
import pl.wp.android.openfm.utils.extensions.retainSubscription
import pl.wp.android.openfm.utils.image.CoverImageDownloader
import pl.wp.android.openfm.utils.image.ImageOptions
import pl.wp.android.openfm.utils.image.load
import pl.wp.android.openfm.utils.orientation.PlayerWindowController
import pl.wp.player.PlayerActivityLauncher

/**
 * Suppresses the lint check raised by the setOnTouchListener call on bigPlayerRoot.
 */
@SuppressLint("ClickableViewAccessibility")
class BigPlayerFragment : BaseEpoxyFragment(), PrerollView {

    override val layoutId = R.layout.fragment_big_player
    override val epoxyRecyclerViewId = R.id.stationPlaylist

    /**
     * The view model is scoped to this fragment.
     */
    private val viewModel: BigPlayerViewModel by fragmentViewModel()

    private val navArgs by navArgs<BigPlayerFragmentArgs>()
    private val imageLoader by inject<CoverImageDownloader>()
    private val backgroundAnimatorValue by inject<BackgroundAnimator>()
    private val presenterValue by inject<BigPlayerPresenter>()
    private val interstitialHelper by inject<InterstitialAdHelper>()
    private val pagerInfo by inject<PlayerInfoHolder>()
    private val toastPresenter by inject<ToastPresenter>()
    /**
     * Both launchers are lazy, so activity is read on first use rather than when the fragment is
     * constructed.
     */
    private val fullscreenCallback by inject<PlayerActivityLauncher> { parametersOf(activity) }
    private val orientationLocker by inject<PlayerWindowController> { parametersOf(activity) }
    private val adService by inject<AdService>()
    /**
     * The pager keeps two pages on each side of the current one alive.
     */
    private val offscreenLimit = 2

    /**
     * Buttons and swipes both come through here and the next method, so every manual station
     * switch also counts as user interaction for the ad logic.
     */
    private fun loadNextStation() {
        viewModel.loadNextStation()
        adViewModel.onUserInteraction()
    }

    private fun loadPreviousStation() {
        viewModel.loadPreviousStation()
        adViewModel.onUserInteraction()
    }

    private fun setMiddleButtonIcon(@DrawableRes drawableRes: Int) {
        imageLoader.load(drawableRes, middleButton)
    }

    fun setFavoriteIcon(@DrawableRes drawableRes: Int) {
        imageLoader.load(drawableRes, favoriteButton)
    }

    /**
     * The animator drives the "progress" property from 0 to 500 over 1000 ms and restarts up to
     * 100 more times, so it runs about 101 seconds at most.
     */
    override fun showLoading() {
        loadingIcon.visibility = View.VISIBLE
        ObjectAnimator.ofInt(loadingIcon, "progress", 0, 500).apply {
            duration = 1000
            repeatMode = ValueAnimator.RESTART
            repeatCount = 100
            interpolator = DecelerateInterpolator()
        }.start()

        // Saves the orientation that hideLoading restores, so the two calls are expected to come
        // as a pair in that order.
        orientationLocker.saveDeviceOrientation()
    }

    /**
     * Station title, logo and favorite star are drawn only once a stream request exists, while
     * track progress is applied on every state change.
     */
    override fun invalidate() {
        super.invalidate()
        withState(viewModel) { bigPlayerState ->
            bigPlayerState.streamRequest?.let { streamRequest ->
                val station = streamRequest.station
                stationTitle.text = station.name
                imageLoader.loadUrl(station.logoUrl, stationLogo, ImageOptions(centerInside = true))
                // A missing favorite status is drawn as the outline star.
                when (bigPlayerState.favoriteStatus?.isFavorite ?: false) {
                    true -> setFavoriteIcon(R.drawable.ic_star_fill)
                    false -> setFavoriteIcon(R.drawable.ic_star_outline)
                }
            }
            progressBar.progress = bigPlayerState.trackProgress
        }
    }

    override fun onStartPlayback() {
        fullscreenCallback.play()
    }

    /**
     * Stops the fullscreen launcher and restores the orientation saved in showLoading.
     */
    override fun hideLoading() {
        loadingIcon.run {
            clearAnimation()
            visibility = View.GONE
        }

        fullscreenCallback.stop()
        orientationLocker.restoreDeviceOrientation()
    }

    /**
     * Builds one row per track and passes each row's index; when tracks() returns null the list is
     * left empty.
     */
    override fun createEpoxyController(): MvRxEpoxyController = createEpoxyController(viewModel) { state ->
        stationPlaylist.setVisibleItemCount(visibleItemCount)
        state.tracks()?.forEachIndexed { index, track ->
            track.buildTrackRowOnBigPlayer(index).addTo(this)
        }
    }

    /**
     * Unsubscribes the presenter and removes the data-set observer registered in onViewCreated
     * before the view is torn down.
     */
    override fun onDestroyView() {
        presenterValue.unsubscribe()

        pagerInfo.unregisterDataSetObserver(circleIndicator.dataSetObserver)
        super.onDestroyView()
    }

    override fun onPause() {
        presenterValue.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        presenterValue.resume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireActivity().hideBottomNavViewWithAnimation()

        // Loads a station only when the state has no stream request, so state kept across view
        // recreation is not loaded again.
        withState(viewModel) { state ->
            if (state.streamRequest == null) {
                when {
                    // If both ids differ from their defaults, that exact station loads; if only
                    // the station id does, the first match by id loads; otherwise a position is
                    // required.
                    navArgs.categoryId != defaultCategoryId && navArgs.stationId != defaultStationId ->
                        viewModel.loadStation(navArgs.categoryId, navArgs.stationId)
                    navArgs.stationId != defaultStationId -> viewModel.loadFirstStationById(navArgs.stationId)
                    else -> {
                        // checkNotNull throws IllegalStateException when no position argument was
                        // passed.
                        checkNotNull(navArgs.position) { "No mandatory argument specified" }
                        viewModel.loadStationByPosition(navArgs.position?.toInt() ?: 1)
                    }
                }
            }
        }

        // mutate() gives this bar its own drawable before tinting it white, so drawables sharing
        // the same state keep their color.
        progressBar.progressDrawable =
            progressBar.progressDrawable.mutate().apply {
                setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
            }

        viewPager.adapter = pagerInfo
        viewPager.offscreenPageLimit = offscreenLimit
        viewPager.pageMargin = resources.getDimensionPixelOffset(R.dimen.viewpager_margin)
        // Negative positions are dropped; each remaining selection counts as user interaction and
        // is then passed to the view model.
        viewPager.pageSelections()
            .filter { position -> position >= 0 }
            .doOnNext { adViewModel.onUserInteraction() }
            .doOnNext { position -> viewModel.onPageSelected(position) }
            .subscribe()
            .retainSubscription()

        circleIndicator.setViewPager(viewPager)
        pagerInfo.registerDataSetObserver(circleIndicator.dataSetObserver)
        // The indicator stays hidden until a rectangle ad view is set.
        circleIndicator.visibility = View.INVISIBLE

        middleButton.setOnClickListener { viewModel.togglePlayback() }
        prevButton.setOnClickListener { loadPreviousStation() }
        nextButton.setOnClickListener { loadNextStation() }
        dashButton.setOnClickListener { requireActivity().onBackPressed() }
        favoriteButton.setOnClickListener { viewModel.toggleFavorite() }

        // Each new background URL is animated on this screen's root and on the activity's main
        // view, using the current animateBackgroundChange flag; disableBackgroundAnimation is
        // called after both.
        mainViewModel.selectSubscribe(MainState::backgroundUrl) { backgroundUrl ->
            withState(mainViewModel) { state ->
                backgroundAnimatorValue.animateBackground(backgroundUrl, bigPlayerRoot, state.animateBackgroundChange)
                activity?.findViewById<View>(R.id.mainView)?.let { mainView ->
                    backgroundAnimatorValue.animateBackground(backgroundUrl, mainView, state.animateBackgroundChange)
                }
                mainViewModel.disableBackgroundAnimation()
            }
        }

        bigPlayerRoot.setOnTouchListener(object : OnSwipeTouchListener(requireContext()) {
            override fun onSwipeLeft() {
                loadNextStation()
            }

            override fun onSwipeRight() {
                loadPreviousStation()
            }
        })

        // The callback is bound to this fragment's lifecycle, and dashButton reaches it through
        // onBackPressed.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            adViewModel.onUserInteraction()
            // While the preroll blocks, back shows a long toast and stays on this screen;
            // otherwise it pops the back stack.
            if (presenterValue.isPrerollBlocking()) {
                Toast.makeText(
                    activity,
                    getString(R.string.preroll_back_blockade_information),
                    Toast.LENGTH_LONG
                ).show()
            } else findNavController().popBackStack()
        }

        // Shows the toast, then calls hideToast.
        viewModel.selectSubscribe(BigPlayerState::toast) { toastState ->
            toastPresenter.show(toastState, requireContext())
            viewModel.hideToast()
        }

        // Only Success and Fail are handled; other async states leave the ad page as it is.
        viewModel.selectSubscribe(BigPlayerState::adRequest) { adState ->
            if (adState is Success) {
                // The ad view is cleared when loadRectangleAd returns null or fails; on success
                // the view goes into the pager and the indicator becomes visible.
                adService.loadRectangleAd(adState())?.subscribeBy(
                    onError = {
                        it.reportAsError(this@BigPlayerFragment)
                        pagerInfo.clearAdView()
                    },
                    onSuccess = { rectangleView ->
                        pagerInfo.setAdView(rectangleView)
                        circleIndicator.visibility = View.VISIBLE
                    }
                )?.addTo(disposables) ?: pagerInfo.clearAdView()
            } else if (adState is Fail) {
                pagerInfo.clearAdView()
            }
        }

        // Only the first track is used, for both the app background and the cover page; an empty
        // list changes nothing.
        viewModel.selectSubscribe(BigPlayerState::tracks) { tracksState ->
            if (tracksState is Success) {
                tracksState().firstOrNull()?.let { track ->
                    mainViewModel.setAppBackgroundWithAnimation(track.coverUrl)
                    // The pager is passed as parent for layout params but not attached to, because
                    // the adapter adds the view itself.
                    val coverView = LayoutInflater.from(context).inflate(R.layout.view_cover, viewPager, false)
                    imageLoader.loadUrl(
                        track.coverUrl,
                        coverView.coverImage,
                        ImageOptions(placeholder = R.drawable.ic_cover_placeholder)
                    )
                    pagerInfo.setCoverView(coverView)
                }
            } else if (tracksState is Fail) {
                // When tracks fail, the placeholder layout, inflated without a parent, takes the
                // cover page.
                pagerInfo.setCoverView(LayoutInflater.from(context).inflate(R.layout.placeholder_ad_view, null))
            }
        }

        // After playback info succeeds, the progress bar is hidden and the mini player is shown if
        // the activity implements MiniPlayerHost.
        viewModel.asyncSubscribe(BigPlayerState::currentPlaybackInfo, onSuccess = {
            progressBar.visibility = View.GONE
            (activity as? MiniPlayerHost)?.showMiniPlayer()
        })

        // uniqueOnly() keeps a repeated request from being shown twice; onInterstitialAdShown is
        // reported only when showInterstitial returns true.
        adViewModel.asyncSubscribe(AdState::interstitialAdRequest, uniqueOnly(), onSuccess = { adRequest ->
            if (interstitialHelper.showInterstitial(adRequest)) {
                adViewModel.onInterstitialAdShown()
            }
        })

        // Failures of the stream, favorite-status and track requests are all sent to showError.
        viewModel.subscribeErrors(
            BigPlayerState::streamRequestAsync, BigPlayerState::favoriteStatusRequest, BigPlayerState::tracks
        ) { throwable -> showError(throwable) }

        // The middle button shows stop while the current station plays, and play otherwise.
        viewModel.selectSubscribe(BigPlayerState::isCurrentStationPlaying) { isCurrentStationPlaying ->
            if (isCurrentStationPlaying) setMiddleButtonIcon(R.drawable.ic_player_stop)
            else setMiddleButtonIcon(R.drawable.ic_player_play)
        }

        // Each successful preroll message is passed on to the presenter.
        viewModel.asyncSubscribe(BigPlayerState::prerollMessage, onSuccess = {
            presenterValue.showMessage(it)
        })

        // The presenter is attached to the root of the fragment view's hierarchy and bound to this
        // fragment as its PrerollView after every subscription above is set.
        presenterValue.apply {
            attach(view.rootView as ViewGroup)
            bind(this@BigPlayerFragment)
        }
    }
}
