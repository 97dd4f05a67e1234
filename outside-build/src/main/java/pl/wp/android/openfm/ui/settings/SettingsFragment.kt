/*
 * Runs the settings screen, which has a push-notification switch, a GDPR agreement edit button and
 * a version label. Clicks only call SettingsViewModel. Its state then comes back through
 * invalidate, which sets the switch and turns the TO_ENABLE and TO_DISABLE states into enable and
 * disable calls. Two state subscriptions made in onViewCreated show a toast for each transitional
 * notification state and pass GDPR edit requests to mainViewModel. Notification settings are
 * fetched only after these subscriptions and listeners are set up.
 */
package pl.wp.android.openfm.ui.settings

import android.os.Bundle
import android.view.View
import app.core.shared.ui.common.toast.SettingsTracker
import com.airbnb.mvrx.fragmentViewModel
import com.airbnb.mvrx.withState
import kotlinx.android.synthetic.main.fragment_settings.*
import org.koin.android.ext.android.inject
import pl.wp.android.openfm.R
import pl.wp.android.openfm.ui.base.BaseFragment
import pl.wp.android.openfm.ui.extensions.setupActivity

class SettingsFragment : BaseFragment() {

    /**
     * Scoped to this fragment by MvRx, so its state is what invalidate renders.
     */
    val viewModel: SettingsViewModel by fragmentViewModel()

    /**
     * Resolved lazily; the tracker is looked up on the first toast.
     */
    private val toastProvider = inject<SettingsTracker>()
    private val layoutId = R.layout.fragment_settings

    override fun getLayoutId(): Int = layoutId

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupActivity(requireActivity())
        settingsNotificationSwitch.setOnClickListener { onNotificationSwitchClick() }
        settingsEditGdpr.setOnClickListener { onEditGdprClick() }
        settingsVersionName.text = "3.6.3 (2002016391)"
        subscribeToShowToast(this, viewModel)
        subscribeToGdprChangeRequests(this, viewModel)
        // Called last, so state produced by the fetch reaches subscriptions and listeners that
        // already exist.
        viewModel.fetchNotificationsSettings()
    }

    override fun invalidate() {
        withState(viewModel) { state ->
            settingsNotificationSwitch.visibility = View.VISIBLE
            when (state.pushNotificationState) {
                PushNotificationState.UNINITIALIZED -> settingsNotificationSwitch.visibility =
                        View.GONE
                PushNotificationState.ENABLED -> settingsNotificationSwitch.isChecked =
                        true
                PushNotificationState.DISABLED -> settingsNotificationSwitch.isChecked =
                        false
                // The transitional states start the actual change from the view, on each
                // invalidate pass made while in that state.
                PushNotificationState.TO_ENABLE -> viewModel.enablePushNotification()
                PushNotificationState.TO_DISABLE -> viewModel.disablePushNotification()
            }
        }
    }

    private fun onNotificationSwitchClick() {
        // The switch's own toggle is not stored anywhere. The next invalidate sets isChecked from
        // pushNotificationState, so the view model's state decides what the switch shows.
        viewModel.switchPushNotificationState()
    }

    private fun onEditGdprClick() {
        viewModel.editGdprAgreements()
    }

    private fun subscribeToShowToast(fragment: SettingsFragment, viewModel: SettingsViewModel) {
        // Fires when pushNotificationState changes, so each transitional state shows one toast
        // rather than one per render.
        viewModel.selectSubscribe(SettingsState::pushNotificationState) { notificationState ->
            when (notificationState) {
                PushNotificationState.TO_ENABLE -> toastProvider.value.showToast(
                        fragment.requireContext(),
                        R.string.notification_accepted,
                        R.color.toast_success
                )
                PushNotificationState.TO_DISABLE -> toastProvider.value.showToast(
                        fragment.requireContext(),
                        R.string.notification_rejected,
                        R.color.toast_info
                )
                else -> Unit
            }
        }
    }

    private fun subscribeToGdprChangeRequests(
        fragment: SettingsFragment,
        viewModel: SettingsViewModel
    ) {
        // uniqueOnly delivers a given request once, so re-subscribing after the view is recreated
        // does not reopen the agreement screen. Null means no request.
        viewModel.selectSubscribe(SettingsState::changeGdprAgreementRequest, uniqueOnly()) { changeRequest ->
            changeRequest?.let {
                // The request's contents are not read. Any non-null value opens the agreement
                // screen once.
                fragment.mainViewModel.openGdprAgreement()
            }
        }
    }
}
