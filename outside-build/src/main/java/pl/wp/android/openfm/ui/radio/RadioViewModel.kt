/*
 * Builds the radio list screen state by starting, when the view model is created, one subscription
 * for each source: playlists, categories, expanded and favorite statuses, playback info, two ad
 * requests, and a one-off preload fetch. Each stream runs off the main thread and reports errors
 * before `execute` wraps every emission as an `Async` (loading, success or failure). A reducer
 * then copies that into `RadioState`. Category emissions and the preload fetch both write
 * `preLoadStatus`, so they interact. The companion factory lets MvRx get the instance from Koin
 * with the state it supplies.
 */
package pl.wp.android.openfm.ui.radio

import androidx.fragment.app.FragmentActivity
import com.airbnb.mvrx.MvRxViewModelFactory
import com.airbnb.mvrx.Uninitialized
import com.airbnb.mvrx.ViewModelContext
import io.reactivex.schedulers.Schedulers
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf
import pl.wp.android.openfm.domain.usecase.categories.RadioMetadataUseCase
import pl.wp.android.openfm.domain.usecase.categories.RadioSessionUseCase
import pl.wp.android.openfm.domain.usecase.categories.RadioStateUseCase
import pl.wp.android.openfm.domain.usecase.categories.RadioStreamUseCase
import pl.wp.android.openfm.domain.usecase.favorites.FavoriteStationRepository
import pl.wp.android.openfm.domain.usecase.favorites.FavoriteStationService
import pl.wp.android.openfm.domain.usecase.playback.MiniPlayerControlsUseCase
import pl.wp.android.openfm.domain.usecase.playlists.RadioSettingsUseCase
import pl.wp.android.openfm.framework.toast.PlayerAdsController
import pl.wp.android.openfm.ui.ads.requests.GetBannerAdRequest
import pl.wp.android.openfm.ui.ads.requests.GetRadioListRectangles
import pl.wp.android.openfm.ui.base.BaseViewModel
import pl.wp.android.openfm.utils.extensions.reportAsError

/**
 * All dependencies come from Koin. `initialState` is the state MvRx passed to `create`.
 */
class RadioViewModel(
    initialState: RadioState,
    private val fetchCategoriesWithStations: RadioStateUseCase,
    private val toggleCategoryExpand: RadioSessionUseCase,
    private val toggleFavoriteStationStatus: FavoriteStationService,
    private val observeCategories: RadioMetadataUseCase,
    private val observeExpandedStatus: RadioStreamUseCase,
    private val observeFavoriteStationStatuses: FavoriteStationRepository,
    private val observePlaylists: RadioSettingsUseCase,
    private val getRadioListRectangles: GetRadioListRectangles,
    private val getBannerAdRequest: GetBannerAdRequest,
    private val observeCurrentPlaybackInfo: MiniPlayerControlsUseCase,
    val toastStateMapper: PlayerAdsController,
) : BaseViewModel<RadioState>(initialState) {

    /**
     * Every subscription starts here, once per instance, so state updates begin as soon as the
     * view model exists and need no call from the screen.
     */
    init {
        // Both fields are written from one emission. `playlistsRequest` keeps the `Async`, so
        // loading and failure stay visible. `playlists` falls back to an empty list whenever
        // `invoke()` yields no value.
        observePlaylists
            .invoke()
            .subscribeOn(Schedulers.computation())
            .doOnError { it.reportAsError(this) }
            .execute { playlists ->
                copy(
                    playlistsRequest = playlists,
                    playlists = playlists.invoke() ?: emptyList()
                )
            }

        // The filter runs before `execute`, so an empty list never reaches the state; the previous
        // categories stay in place instead.
        observeCategories
            .invoke()
            .subscribeOn(Schedulers.io())
            .filter { it.isNotEmpty() }
            .doOnError { it.reportAsError(this) }
            .execute {
                // New categories reset preLoadStatus, so the result of an earlier fetch is
                // not applied to a newer list.
                copy(
                    categoriesRequest = it,
                    categories = it.invoke() ?: emptyList(),
                    preLoadStatus = Uninitialized
                )
            }

        // The request field keeps the `Async`, while the list field falls back to empty when there
        // is no value, as with playlists.
        observeExpandedStatus
            .invoke()
            .subscribeOn(Schedulers.io())
            .doOnError { it.reportAsError(this) }
            .execute {
                copy(
                    expandedStatusesRequest = it,
                    expandedStatuses = it.invoke() ?: emptyList()
                )
            }

        observeFavoriteStationStatuses
            .invoke()
            .subscribeOn(Schedulers.io())
            .doOnError { it.reportAsError(this) }
            .execute {
                copy(
                    favoriteStatusesRequest = it,
                    favoriteStatuses = it.invoke() ?: emptyList()
                )
            }

        // The `Async` is stored as is, so readers must check its status themselves.
        observeCurrentPlaybackInfo
            .invoke()
            .subscribeOn(Schedulers.io())
            .doOnError { it.reportAsError(this) }
            .execute { copy(currentPlaybackInfo = it) }

        // Both ad results are stored as raw `Async` values; a failure reaches the state as well as
        // being reported.
        getRadioListRectangles()
            .subscribeOn(Schedulers.io())
            .doOnError { it.reportAsError(this) }
            .execute { copy(rectangleAds = it) }

        getBannerAdRequest()
            .subscribeOn(Schedulers.io())
            .doOnError { it.reportAsError(this) }
            .execute { copy(bannerAdRequest = it) }

        // `ignoreElement` drops the fetched value, so `preLoadStatus` only tracks completion.
        // Example: the fetch completes and sets Success, then a new category list arrives and
        // resets it to `Uninitialized`.
        fetchCategoriesWithStations()
            .subscribeOn(Schedulers.io())
            .ignoreElement()
            .doOnError { it.reportAsError(this) }
            .execute { copy(preLoadStatus = it) }
    }

    /**
     * Returning null from `initialState` leaves MvRx to build the starting state by its default
     * rules.
     */
    companion object : MvRxViewModelFactory<RadioViewModel, RadioState> {
        override fun initialState(viewModelContext: ViewModelContext): RadioState? = null

        @JvmStatic
        override fun create(viewModelContext: ViewModelContext, state: RadioState): RadioViewModel? {
            val activity: FragmentActivity = viewModelContext.activity

            // The Koin definition for `RadioViewModel` must take the `RadioState` as its
            // parameter. `.value` resolves the lazy injection at once.
            return activity.inject<RadioViewModel> { parametersOf(state) }.value
        }
    }
}
