/*
 * Holds the radio screen's state as one immutable MvRx value. Most data sets come in pairs: an
 * Async field that tracks whether a load is uninitialized, loading, successful or failed, and a
 * plain list that holds the loaded items. Ads, playback info and the preload status are kept only
 * as Async values.
 */
package pl.wp.android.openfm.ui.radio

import core.base.app.feature.ads.model.AdRequest
import core.base.app.feature.ads.model.rectangle.RectangleAd
import core.base.app.feature.radio.model.Category
import core.base.app.feature.radio.model.ExpandedStatus
import core.base.app.feature.radio.model.PlaybackInfo
import core.base.app.feature.radio.model.Playlist
import com.airbnb.mvrx.Async
import com.airbnb.mvrx.MvRxState
import com.airbnb.mvrx.PersistState
import com.airbnb.mvrx.Uninitialized
import pl.wp.android.openfm.data.gdpr_agreement.AcceptanceStatus
import pl.wp.android.openfm.domain.model.FavoriteStationStatus
import pl.wp.android.openfm.framework.toast.ToastState

data class RadioState(
    val categoriesRequest: Async<List<Category>> = Uninitialized,
    val categories: List<Category>  = emptyList(),
    val expandedStatusesRequest: Async<List<ExpandedStatus>> = Uninitialized,
    val expandedStatuses: List<ExpandedStatus>  = emptyList(),
    val favoriteStatusesRequest: Async<List<FavoriteStationStatus>> = Uninitialized,
    val favoriteStatuses: List<FavoriteStationStatus>  = emptyList(),
    val playlistsRequest: Async<List<Playlist>> = Uninitialized,
    val playlists: List<Playlist>  = emptyList(),
    val toast: ToastState = ToastState.NOT_VISIBLE,
    val rectangleAds: Async<List<RectangleAd>> = Uninitialized,
    val bannerAdRequest: Async<AdRequest> = Uninitialized,
    val currentPlaybackInfo: Async<PlaybackInfo> = Uninitialized,
    val preLoadStatus: Async<Unit> = Uninitialized,
    val gdprAgreementAcceptanceStatus: AcceptanceStatus = AcceptanceStatus(false, 0L),
    @PersistState val listPosition: Int = 0
) : MvRxState
