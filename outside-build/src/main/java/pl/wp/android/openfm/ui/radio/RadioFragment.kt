/*
 * Shows the radio station list as an Epoxy-driven RecyclerView whose models are rebuilt from
 * RadioViewModel state: an optional banner ad, a synthesized favorites list, then every non-empty
 * category followed by its rectangle ad if one matches. onViewCreated wires subscriptions for the
 * loading shimmer, errors, toasts, interstitial ads and the mini player, while onDestroyView
 * stores the scroll position that the first model build after recreation restores. Station,
 * announcer, favorite and expand clicks are forwarded to RadioViewModel, whose new state triggers
 * the next rebuild.
 */
package pl.wp.android.openfm.ui.radio

import android.os.Bundle
import android.view.View

import app.core.shared.main.data.model.PlaybackInfo
import app.core.shared.main.data.model.Station
import app.core.shared.main.data.model.StationList
import app.core.shared.main.data.model.StationPlaylist
import app.core.shared.main.data.model.TrackInfo
import app.core.shared.main.ui.ads.interstitial.InterstitialAdHelper
import app.core.shared.main.ui.player.MiniPlayerHost
import app.core.shared.main.ui.radio.models.PlaylistCarouselModel_
import app.core.shared.main.ui.radio.models.adSlot
import app.core.shared.main.ui.radio.models.categoryHeader
import app.core.shared.main.ui.radio.models.favoritesHelpRow
import app.core.shared.main.ui.radio.models.stationTile
import app.core.shared.main.ui.util.PlayerNotificationHelper
import app.core.shared.main.ui.util.doAfterFirstBuild

import com.airbnb.epoxy.EpoxyController
import com.airbnb.epoxy.EpoxyVisibilityTracker
import com.airbnb.mvrx.Loading
import com.airbnb.mvrx.Success
import com.airbnb.mvrx.activityViewModel
import com.airbnb.mvrx.withState

import kotlin.reflect.jvm.internal.impl.types.typeUtil.TypeUtilsKt

import kotlinx.android.synthetic.main.fragment_radio.placeholderShimmer

import org.koin.android.ext.android.inject

import pl.wp.android.openfm.R
import pl.wp.android.openfm.domain.model.FavoriteStationStatus
import pl.wp.android.openfm.framework.analytics.Analyst
import pl.wp.android.openfm.ui.ads.AdState
import pl.wp.android.openfm.ui.base.BaseEpoxyFragment
import pl.wp.android.openfm.ui.extensions.getListPosition
import pl.wp.android.openfm.ui.extensions.scrollToPositionWithOffset
import pl.wp.android.openfm.ui.extensions.setupActivity
import pl.wp.android.openfm.ui.miniplayer.MiniPlayerState
import pl.wp.android.openfm.ui.miniplayer.MiniPlayerViewModel
import pl.wp.android.openfm.ui.playlist.views.itemModel

class RadioFragment : BaseEpoxyFragment() {

    override fun getLayoutId(): Int = R.layout.fragment_radio

    override fun getRecyclerViewId(): Int = R.id.radioRecyclerView

    /**
     * Scoped to the activity, so its state, including the saved list position, outlives this
     * fragment's view and is shared with other fragments of the same activity.
     */
    private val radioViewModel: RadioViewModel by activityViewModel()

    private val miniPlayerViewModel: MiniPlayerViewModel by activityViewModel()

    private val interstitialAdHelper: InterstitialAdHelper by inject()

    private val analyst: Analyst by inject()

    private val playerNotificationHelper: PlayerNotificationHelper by inject()

    /**
     * Attached in onViewCreated and detached in onDestroyView, so each view instance gets exactly
     * one attach/detach pair.
     */
    private val scrollHelper = EpoxyVisibilityTracker()

    override fun onDestroyView() {
        scrollHelper.detach(recyclerView)
        // The position saved here is read back by the doAfterFirstBuild block in onViewCreated; it
        // is stored before super.onDestroyView runs.
        radioViewModel.saveListPosition(recyclerView.getListPosition())
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupActivity(requireActivity())

        // Scrolling is deferred until the controller has built models once, because before that
        // the list has no items to scroll to.
        epoxyController.doAfterFirstBuild {
            withState(radioViewModel) { state ->
                recyclerView.scrollToPositionWithOffset(state.listPosition)
            }
        }

        // Only a Loading request shows the shimmer; any other request state stops and hides it,
        // and isShimmerStarted keeps repeated Loading emissions from restarting the animation.
        radioViewModel.selectSubscribe(
            RadioState::categoriesRequest
        ) { request ->
            if (request is Loading) {
                placeholderShimmer.visibility = View.VISIBLE
                if (!placeholderShimmer.isShimmerStarted) {
                    placeholderShimmer.startShimmer()
                }
            } else {
                placeholderShimmer.stopShimmer()
                placeholderShimmer.visibility = View.GONE
            }
        }

        // Only successful playback info is handled here; failures of this MiniPlayerState field
        // are not routed to showError below.
        miniPlayerViewModel.asyncSubscribe(
            MiniPlayerState::playbackInfo,
            onSuccess = ::onPlaybackInfoReceived
        )

        // A failure in any of these six async fields is reported through the same showError call.
        radioViewModel.onAsyncErrors(
            RadioState::categoriesRequest,
            RadioState::expandedStatusesRequest,
            RadioState::favoriteStatusesRequest,
            RadioState::currentPlaybackInfo,
            RadioState::playlistsRequest,
            RadioState::preLoadStatus
        ) { throwable -> showError(throwable) }

        radioViewModel.selectSubscribe(
            RadioState::toast
        ) { toastState ->
            playerNotificationHelper.createToastNotification(toastState, requireContext())
            // hideToast is called right after each toast notification is created, handing the
            // toast back to the view model once it has been shown.
            radioViewModel.hideToast()
        }

        // uniqueOnly keeps an already delivered ad request from being handled again, and the ad is
        // reported as shown only when tryShow returns true.
        adViewModel.asyncSubscribe(
            AdState::interstitialAdRequest,
            uniqueOnly(),
            onSuccess = { adRequest ->
                if (interstitialAdHelper.tryShow(adRequest)) {
                    adViewModel.onInterstitialAdShown()
                }
            })

        scrollHelper.attach(recyclerView)

        // Tracked once per view creation, not on every state change.
        analyst.trackView(Analyst.AppView.STATION_LIST)
    }

    /**
     * Models are emitted in this order on every state change: banner ad (only when its ad is
     * non-null), favorites, then categories with their rectangle ads.
     */
    override fun createEpoxyController() = TypeUtilsKt.k1(this, radioViewModel) { state ->
        state.bannerAdRequest()?.takeIf { it.ad != null }?.let { bannerAd ->
            adSlot {
                id("BannerAd")
                ad(bannerAd)
            }
        }
        // the category list is built only once all of these requests have succeeded
        if (state.favoriteStatusesRequest is Success &&
            state.categoriesRequest is Success &&
            state.expandedStatusesRequest is Success) {
            val allFavoritesTitle = getString(R.string.category_favorite)
            // Favorites keep the order of favoriteStatuses, and each is resolved to the first
            // station with that id across all categories; e.g. statuses 3 (favorite), 5 (not
            // favorite), 9 (favorite) with no station 9 in any category give a list holding only
            // station 3.
            val allFavoritesStationList = StationList(
                ALL_FAVORITES_ID,
                allFavoritesTitle,
                state.favoriteStatuses
                    .filter { it.isFavorite }
                    .mapNotNull { status ->
                        state.categories
                            .flatMap { it.stations }
                            .firstOrNull { it.id == status.stationId }
                    }
            )
            // Built before any category and even when empty, so the favorites header always
            // appears first.
            buildCategoryModels(
                stationList = allFavoritesStationList,
                isExpanded = TypeUtilsKt.F0(state.expandedStatuses, ALL_FAVORITES_ID),
                announcers = state.playlists,
                favorites = state.favoriteStatuses
            )
            state.categories
                .forEach { category ->
                    if (category.stations.isEmpty()) return@forEach
                    buildCategoryModels(
                        stationList = category,
                        isExpanded = TypeUtilsKt.F0(state.expandedStatuses, category.id),
                        announcers = state.playlists,
                        favorites = state.favoriteStatuses
                    )
                    // Only the first rectangle ad whose categoryId matches is placed, directly
                    // after that category's models.
                    state.rectangleAds()?.find { it.categoryId == category.id }?.let { adRectangle ->
                        adSlot {
                            id("adRectangle ${category.id}")
                            ad(adRectangle.adRequest)
                        }
                    }
                }
        }
    }

    /**
     * Always emits the header; station rows, and the help row for an empty favorites list, are
     * emitted only when the list is expanded.
     */
    private fun EpoxyController.buildCategoryModels(
        stationList: StationList,
        isExpanded: Boolean,
        announcers: List<StationPlaylist>,
        favorites: List<FavoriteStationStatus>
    ) {
        categoryHeader {
            id(stationList.id)
            categoryName(stationList.name ?: "Brak nazwy")
            isExpanded(isExpanded)
            categoryExpandClickListener {
                // The current isExpanded is passed, so the view model receives the state before
                // the click.
                this@RadioFragment.categoryExpandClickListener(stationList, isExpanded)
            }
        }

        if (isExpanded) {
            // The help row appears only for the expanded, empty favorites list; other empty lists
            // never reach here because the caller skips them.
            if (stationList.id == ALL_FAVORITES_ID &&
                stationList.stations.isEmpty()) {
                favoritesHelpRow {
                    id("empty_favorites")
                }
            }
            stationList.stations
                .forEach { station ->
                    val announcersForStation: List<TrackInfo> =
                        announcers.firstOrNull { it.stationId == station.id }?.trackInfos.orEmpty()
                    // A station without a status counts as not favorite.
                    val isFavorite: Boolean =
                        favorites.firstOrNull { it.stationId == station.id }?.isFavorite ?: false
                    stationTile {
                        // Combining list id and station id keeps model ids distinct when a station
                        // appears both in favorites and in its own category.
                        id(stationList.id, station.id)
                        stationName(station.name)
                        stationDesc(station.description)
                        isFavorite(isFavorite)
                        scrollPosition(0)
                        // Every listener captures the list id, announcers and favorite flag from
                        // this build; they update only when the models are rebuilt.
                        tileClickListener {
                            onStationTileClick(stationList.id, station, announcersForStation, isFavorite)
                        }
                        favoriteClickedListener {
                            onFavoriteClickedListener(stationList.id, station, announcersForStation, isFavorite)
                        }
                        announcerSmallTileClickedListener {
                            onAnnouncerTileClick(stationList.id, station, announcersForStation, isFavorite)
                        }
                        announcerBigTileClickedListener {
                            onAnnouncerTileClick(stationList.id, station, announcersForStation, isFavorite)
                        }
                        isAnnouncerListEmpty(announcersForStation.isEmpty())
                        // the announcer carousel is nested in the station tile
                        if (announcersForStation.isNotEmpty()) {
                            // The nested carousel takes its view pool from sharedViewPool, and
                            // each announcer model gets its position in the list.
                            playlist(PlaylistCarouselModel_().apply {
                                id(stationList.id, station.id)
                                viewPool(sharedViewPool)
                                models(announcersForStation.mapIndexed { index, announcer ->
                                    announcer.itemModel(index)
                                })
                            })
                        }
                    }
                }
        }
    }

    fun publishPair(first: Int, second: Int) {
        radioViewModel.pairEvents.relay.subject.onNext(Pair(first, second))
    }

    private fun onStationTileClick(
        categoryId: Int,
        station: Station,
        announcers: List<TrackInfo>,
        isFavorite: Boolean
    ) {
        radioViewModel.play(categoryId, station, announcers, isFavorite)
    }

    private fun onAnnouncerTileClick(
        categoryId: Int,
        station: Station,
        announcers: List<TrackInfo>,
        isFavorite: Boolean
    ) {
        radioViewModel.playAnnouncer(categoryId, station, announcers, isFavorite)
    }

    private fun onFavoriteClickedListener(
        categoryId: Int,
        station: Station,
        announcers: List<TrackInfo>,
        isFavorite: Boolean
    ) {
        // The negated flag is the status the user is switching to, e.g. tapping a favorite station
        // sends false.
        radioViewModel.changeFavoriteStatus(categoryId, station, announcers, !isFavorite)
    }

    private fun categoryExpandClickListener(stationList: StationList, isExpanded: Boolean) {
        // Passes the pre-click state; RadioViewModel works out the new state from it.
        radioViewModel.toggleExpandedStatus(stationList.id, isExpanded)
    }

    private fun onPlaybackInfoReceived(playbackInfo: PlaybackInfo) {
        (activity as? MiniPlayerHost)?.showMiniPlayer()
    }

    companion object {
        /**
         * Id of the synthesized favorites list; it is used in the expanded-status lookup, the
         * empty-help check and the click handlers.
         */
        private const val ALL_FAVORITES_ID = -997
    }
}
