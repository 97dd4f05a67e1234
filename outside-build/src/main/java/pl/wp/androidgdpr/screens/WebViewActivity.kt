/*
 * Opens the URL passed under KEY_WEB_URL in a WebView with JavaScript enabled and content and file
 * access disabled. The view is configured once in onCreate, while the URL is loaded in onStart, so
 * it reloads each time the activity starts; without the extra, nothing is loaded.
 */
package pl.wp.androidgdpr.screens

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import pl.wp.android.openfm.R
import consent.gdpr.library.model.screens.WebViewModel

/**
 * Shows a website in a [WebView].
 */
class WebViewActivity : AppCompatActivity(R.layout.webview_activity) {

    private val model = WebViewModel()
    private val webViewClient: WebViewClient by lazy { WebViewClient() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<WebView>(R.id.webview).apply {
            this.webViewClient = this@WebViewActivity.webViewClient
            settings.javaScriptEnabled = true
            settings.allowContentAccess = false
            settings.allowFileAccess = false
        }
    }

    override fun onStart() {
        super.onStart()
        intent?.extras?.getString(KEY_WEB_URL)?.also { findViewById<WebView>(R.id.webview).loadUrl(it) }
    }

    companion object {
        const val KEY_WEB_URL = "url"
    }
}
