/*
 * Shows the consent form as a bottom sheet and reports the saved consent to the host through
 * OnConsentUpdateListener, which the host context must implement. onCreateView hands the fragment
 * arguments to the model's setConsentStringCookieFromBundle and pins the sheet fully expanded.
 * onViewCreated then attaches the lazily built client and loads the consent URL. A
 * save-and-dismiss action from the client stores the consent, notifies the listener and closes the
 * sheet. onDestroyView and onDetach clear the client's view and the listener, so neither is held
 * past the fragment's lifecycle.
 */
package pl.wp.androidgdpr.screens

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import consent.gdpr.library.OnConsentUpdateListener
import pl.wp.android.openfm.R
import consent.gdpr.library.model.screens.ConsentsModel
import consent.gdpr.library.storage.cookie.ConsentsCookieStorage
import consent.gdpr.library.web.ConsentAction
import consent.gdpr.library.web.ConsentView
import consent.gdpr.library.web.ConsentWebViewClient
import consent.gdpr.library.web.presenter.ConsentsDialogPresenter
import consent.gdpr.library.web.presenter.actions.SaveAndDismissAction
import consent.gdpr.library.web.presenter.actions.ShowConsentsAction

/**
 * Displays a web page with consent form inside a [Dialog].
 */
class ConsentsDialog : BottomSheetDialogFragment(), ConsentView {

    private val model = ConsentsModel()
    private val webViewClient: ConsentWebViewClient by lazy {
        ConsentWebViewClient(ConsentsDialogPresenter(), ConsentsCookieStorage(), this)
    }
    private var listener: OnConsentUpdateListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails at attach time if the host does not implement the listener, rather than silently
        // dropping the consent on save.
        listener = context as? OnConsentUpdateListener
            ?: throw ClassCastException("$context must implement OnConsentUpdateListener")
    }


    override fun <V> handleAction(action: ConsentAction<V>) {
        when (action) {
            is ShowConsentsAction -> action(requireContext())
            is SaveAndDismissAction -> {
                action.storage.save(requireContext(), action.consent)
                listener?.onConsentUpdated(action.consent)
                dismiss()
            }
            else -> throw IllegalArgumentException("This action is not supported by this view")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        with(model) {
            arguments?.setConsentStringCookieFromBundle()
        }
        val behavior: BottomSheetBehavior<*> = (dialog as BottomSheetDialog).behavior
        // Not hideable, no collapsed step and not draggable: the user cannot swipe the sheet away,
        // so it stays expanded until a save action dismisses it.
        behavior.isHideable = false
        behavior.skipCollapsed = true
        behavior.isDraggable = false
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        return inflater.inflate(R.layout.consents_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        with(model) {
            view.findViewById<WebView>(R.id.consents_webview).init(webViewClient)
            view.findViewById<WebView>(R.id.consents_webview).loadConsentUrl()
        }
    }

    override fun onDestroyView() {
        // The client lives as long as the fragment, so its reference back to this view is cleared
        // once the view is gone.
        webViewClient.view = null
        super.onDestroyView()
    }

    override fun onDetach() {
        listener = null
        super.onDetach()
    }
}
