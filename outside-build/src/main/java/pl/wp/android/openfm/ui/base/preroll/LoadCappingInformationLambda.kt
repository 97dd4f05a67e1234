/*
 * State reducer that stores the given capping result in the state, whether it is loading, a
 * success or a failure.
 */
package pl.wp.android.openfm.ui.base.preroll

import com.airbnb.mvrx.Async

internal object LoadCappingInformationLambda : (PrerollState, Async<Long>) -> PrerollState {
    override fun invoke(state: PrerollState, prerollCappingInMillis: Async<Long>): PrerollState =
        state.copy(prerollCappingInMillis = prerollCappingInMillis)
}
