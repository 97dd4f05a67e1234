package pl.wp.android.openfm.ui.base

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.findNavController

import app.radio.core.base.common.error.ErrorHandler
import app.radio.core.base.common.player.BigPlayerFragmentDirections
import app.radio.core.base.ui.navigation.Navigator
import app.radio.gdpr.KeyValueStore

import com.airbnb.mvrx.BaseMvRxFragment
import com.airbnb.mvrx.activityViewModel

import io.reactivex.disposables.CompositeDisposable

import org.koin.android.ext.android.inject

import pl.wp.android.openfm.R
import pl.wp.android.openfm.ui.ads.AdViewModel
import pl.wp.android.openfm.ui.main.MainState
import pl.wp.android.openfm.ui.main.MainViewModel

/**
 * This abstract class is used for creating other fragments.
 *
 * Subclasses provide [layoutId], which is inflated in onCreateView
 * and used as a layout of this fragment's view.
 *
 * It has injected navigator, errorHandler and gdprManager classes
 * and it also handles the result of the Google gdpr agreement form.
 */
abstract class BaseFragment : BaseMvRxFragment() {

    @get:LayoutRes
    abstract val layoutId: Int

    private val navigator: Navigator by inject()

    private val errorHandler: ErrorHandler by inject()

    private val gdprManager: KeyValueStore by inject()

    val mainViewModel: MainViewModel by activityViewModel()

    val adViewModel: AdViewModel by activityViewModel()

    val disposables = CompositeDisposable()

    /**
     * -1 marks an unset channel id or position and is the default passed by navigateTo.
     */
    val invalidChannelId = -1

    val invalidPosition = -1

    val defaultLimit = 3

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val googleManager = gdprManager.googleManager()

        // Only results carrying the GDPR request code are handled. Result codes other than OK and
        // CANCELED are ignored, so neither view model callback runs for them.
        if (googleManager.isGdprRequest(requestCode)) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    mainViewModel.onGdprAgreementClosed(
                        googleManager.getConsentString(
                            requestCode,
                            data
                        )
                    )
                }
                Activity.RESULT_CANCELED -> {
                    mainViewModel.onGdprCanceled()
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(layoutId, container, false)
    }

    override fun onDestroyView() {
        disposables.d()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // uniqueOnly() keeps a request that was already delivered from showing the form again when
        // the view is recreated.
        selectSubscribe(mainViewModel, MainState::showGdprAgreementRequest, uniqueOnly()) { request ->
            val activity = lifecycleActivity as? AppCompatActivity
            // A null request means nothing to show. A host that isn't an AppCompatActivity also
            // skips the form.
            request?.let { agreement ->
                activity?.apply {
                    gdprManager.showAgreement(
                        activity,
                        agreement.consentString,
                        agreement.cancelable,
                        1
                    )
                }
            }
        }

        // The channel id arrives as a string extra. A missing or non-numeric value gives null and
        // no navigation. The extra is removed once read, so a recreated view does not navigate
        // again.
        val initialChannelId = requireActivity().intent
            ?.getStringExtra("CHANNEL_ID")
            ?.toIntOrNull()

        initialChannelId?.also {
            requireActivity().intent?.removeExtra("CHANNEL_ID")
            navigateTo(id = it)
        }
    }

    /**
     * Requests an interstitial ad and navigates to the big player,
     * unless the big player is already the current destination.
     *
     * @param id        Channel id
     * @param position  JukeboxItem position
     * @param title     Channel title
     */
    fun navigateTo(
        id: Int = invalidChannelId,
        position: Int = invalidPosition,
        title: String? = null
    ) {
        // Skipping when already on the big player avoids stacking a second one and requesting an
        // extra interstitial. The ad is requested before navigating.
        if (findNavController().currentDestination?.id
            != R.id.bigPlayerFragment) {
            adViewModel.requestInterstitialAd()
            navigator.navigate(
                findNavController(),
                BigPlayerFragmentDirections.Companion.actionToBigPlayer(id, position, title)
            )
        }
    }

    /**
     * This is an error handler method
     */
    fun showError(throwable: Throwable) {
        errorHandler.handleError(
            requireContext(),
            throwable
        )
    }
}
