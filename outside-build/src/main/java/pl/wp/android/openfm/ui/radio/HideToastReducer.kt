package pl.wp.android.openfm.ui.radio

import pl.wp.android.openfm.framework.toast.ToastState

object HideToastReducer : (RadioState) -> RadioState {
    /**
     * Only toast changes, and all other fields are kept.
     */
    override operator fun invoke(state: RadioState): RadioState = state.copy(toast = ToastState.NOT_VISIBLE)
}
