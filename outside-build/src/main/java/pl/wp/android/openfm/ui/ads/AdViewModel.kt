/*
 * Decides whether to show an interstitial ad and records when one was shown, running both use
 * cases on the IO scheduler. requestInterstitialAd turns the yes/no answer into an ad request and
 * tracks its async progress in interstitialAdRequest. onInterstitialShown applies capping and
 * leaves the state unchanged. Errors from either chain are reported before they reach the state.
 */
package pl.wp.android.openfm.ui.ads

import androidx.fragment.app.FragmentActivity
import com.airbnb.mvrx.MvRxViewModelFactory
import com.airbnb.mvrx.ViewModelContext
import io.reactivex.schedulers.Schedulers
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf
import pl.wp.android.openfm.ui.ads.tabula.AdPlacements
import pl.wp.android.openfm.utils.extensions.reportAsError
import shared.app.main.feature.domain.ads.usecases.SetInterstitialAdCappingUseCase
import shared.app.main.feature.domain.ads.usecases.ShouldShowInterstitialUseCase
import shared.app.main.feature.ui.ads.AdRequest
import shared.app.main.feature.ui.base.BaseViewModel

class AdViewModel(
    initialState : AdState,
    private val shouldShowInterstitial : ShouldShowInterstitialUseCase,
    private val setInterstitialAdCapping : SetInterstitialAdCappingUseCase,
) : BaseViewModel<AdState>(initialState) {

    companion object : MvRxViewModelFactory<AdViewModel, AdState> {

        @JvmStatic
        override fun create(viewModelContext : ViewModelContext, state : AdState) : AdViewModel {
            val activity = viewModelContext.activity<FragmentActivity>()
            // Koin builds the view model and passes the MvRx state in as its constructor
            // parameter.
            val viewModel : AdViewModel by activity.inject { parametersOf(state) }
            return viewModel
        }
    }

    fun onInterstitialShown() {
        // The reducer returns the same state, so only the capping side effect matters here.
        setInterstitialAdCapping()
            .subscribeOn(Schedulers.io())
            .doOnError { it.reportAsError(this) }
            .execute { this }
    }

    fun requestInterstitialAd() {
        shouldShowInterstitial()
            .subscribeOn(Schedulers.io())
            .map { shouldShow ->
                if (shouldShow) {
                    AdRequest(
                        adPlacement = AdPlacements.INTERSTITIAL.placement
                    )
                } else {
                    // A default request without the interstitial placement, used when the use case
                    // says not to show one.
                    AdRequest()
                }
            }
            .doOnError { it.reportAsError(this) }
            .execute { copy(interstitialAdRequest = it) }
    }
}
