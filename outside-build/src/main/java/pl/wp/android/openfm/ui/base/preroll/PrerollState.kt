/*
 * MvRx state that holds the preroll capping result, which stays uninitialized until it is loaded,
 * and whether the preroll should be shown.
 */
package pl.wp.android.openfm.ui.base.preroll

import com.airbnb.mvrx.Async
import com.airbnb.mvrx.MvRxState
import com.airbnb.mvrx.Uninitialized

data class PrerollState(
    val prerollCappingInMillis: Async<Long> = Uninitialized,
    val shouldShowPreroll: Boolean = false
) : MvRxState
