/*
 * Hosts a consent form in a WebView and returns the resulting consent string to the caller as an
 * activity result. onCreate attaches a lazily built client, which pairs a presenter, cookie
 * storage and this activity as the view, to the WebView. It also hands the intent extras to the
 * model's setConsentStringCookieFromBundle, and onStart then loads the consent URL. The client
 * reports back through handleAction: a show action runs against this activity, while a save action
 * stores the consent, sets RESULT_OK with it under EXTRA_CONSENT_STRING and finishes.
 */
package pl.wp.androidgdpr.screens

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import pl.wp.android.openfm.R
import consent.gdpr.library.model.screens.ConsentsModel
import consent.gdpr.library.storage.cookie.ConsentsCookieStorage
import consent.gdpr.library.web.ConsentAction
import consent.gdpr.library.web.ConsentView
import consent.gdpr.library.web.ConsentWebViewClient
import consent.gdpr.library.web.presenter.ConsentsPresenter
import consent.gdpr.library.web.presenter.actions.SaveConsentAction
import consent.gdpr.library.web.presenter.actions.ShowConsentsAction

/**
 * Displays a web page with consent form.
 */
class ConsentsActivity : AppCompatActivity(R.layout.consents_activity), ConsentView {
    private val model = ConsentsModel()
    private val webViewClient: ConsentWebViewClient by lazy {
        ConsentWebViewClient(ConsentsPresenter(), ConsentsCookieStorage(), this)
    }

    /**
     * Cannot cancel action if [EXTRA_CANCELABLE] is set to false
     */
    override fun onBackPressed() {
        // The extra defaults to true, so back closes the screen unless the caller passed false;
        // when it is allowed, the activity finishes without setting a result.
        val isCancelable = intent.getBooleanExtra(EXTRA_CANCELABLE, true)
        if (isCancelable) {
            super.onBackPressed()
        }
    }

    override fun <V> handleAction(action: ConsentAction<V>) {
        when (action) {
            is ShowConsentsAction -> action(this)
            is SaveConsentAction -> {
                action.storage.save(this, action.consent)
                val intent = Intent().putExtra(EXTRA_CONSENT_STRING, action.consent)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
            else -> throw IllegalArgumentException("This action is not supported by this view")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        with(model) {
            findViewById<WebView>(R.id.consents_webview).init(webViewClient)
            intent?.extras?.setConsentStringCookieFromBundle()
        }
        // Orientation is applied only when the extra is present, because getInt would otherwise
        // return 0 and force an orientation the caller never asked for.
        intent?.extras?.takeIf { it.containsKey(EXTRA_FORCE_ORIENTATION) }?.getInt(EXTRA_FORCE_ORIENTATION)?.also { requestedOrientation = it }
    }

    override fun onStart() {
        super.onStart()
        with(model) {
            // Runs on every start, so the consent URL loads again each time the activity becomes
            // visible.
            findViewById<WebView>(R.id.consents_webview).loadConsentUrl()
        }
    }

    companion object {
        const val EXTRA_FORCE_ORIENTATION = "force_orientation"
        const val EXTRA_CANCELABLE = "cancelable_key"
        const val EXTRA_CONSENT_STRING = "CONSENT_STRING"
    }
}
