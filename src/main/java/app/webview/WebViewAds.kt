/*
 * Registers a WebView with the Mobile Ads SDK. Any Exception is logged and sent to Sentry, and is
 * not rethrown.
 */
package app.webview

import android.webkit.WebView
import com.google.android.gms.ads.MobileAds
import io.sentry.Sentry
import io.sentry.android.core.SentryLogcatAdapter

fun registerAds(view: WebView) {
  try {
    MobileAds.registerWebView(view)
  } catch (e: Exception) {
    SentryLogcatAdapter.e("WebViewAds", "WebView API for Ads registration failed", e)
    Sentry.captureException(e)
  }
}
