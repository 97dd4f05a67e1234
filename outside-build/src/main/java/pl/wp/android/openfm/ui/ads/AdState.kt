/*
 * Holds the interstitial ad request as an async value, uninitialized until one is requested.
 */
package pl.wp.android.openfm.ui.ads

import com.airbnb.mvrx.Async
import com.airbnb.mvrx.MvRxState
import com.airbnb.mvrx.Uninitialized
import shared.app.main.feature.ui.ads.AdRequest

data class AdState(val interstitialAdRequest : Async<AdRequest> = Uninitialized) : MvRxState
