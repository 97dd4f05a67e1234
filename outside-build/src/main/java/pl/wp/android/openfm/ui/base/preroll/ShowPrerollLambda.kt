/*
 * State reducer that copies the state with the preroll flag set.
 */
package pl.wp.android.openfm.ui.base.preroll

internal object ShowPrerollLambda : (PrerollState) -> PrerollState {
    override fun invoke(state: PrerollState): PrerollState =
        state.copy(shouldShowPreroll = true)
}
