/*
 * State reducer that copies the state with the preroll flag cleared.
 */
package pl.wp.android.openfm.ui.base.preroll

internal object HidePrerollLambda : (PrerollState) -> PrerollState {
    override fun invoke(state: PrerollState): PrerollState =
        state.copy(shouldShowPreroll = false)
}
