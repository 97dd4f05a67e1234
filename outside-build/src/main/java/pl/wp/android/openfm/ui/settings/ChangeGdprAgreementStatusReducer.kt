/*
 * Reducer that stores the given GDPR agreement change request in the settings state, keeping every
 * other field.
 */
package pl.wp.android.openfm.ui.settings

class ChangeGdprAgreementStatusReducer(
    private val request: ChangeGdprAgreementRequest
) : (SettingsState) -> SettingsState {
    override fun invoke(state: SettingsState): SettingsState {
        return state.copy(changeGdprAgreementRequest = request)
    }
}
