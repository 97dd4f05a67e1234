/*
 * Applies a fixed WebView setup: the settings, a user agent cleanup, no sound effects or haptics,
 * cookies accepted including third-party ones, and ads registration. enableHardwareLayer
 * separately moves the view to a hardware layer.
 */
package app.webview

import android.annotation.SuppressLint
import android.os.Build
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView

fun configure(view: WebView) {
  view.settings.apply {
    javaScriptEnabled = true
    domStorageEnabled = true
    databaseEnabled = true
    allowFileAccess = false
    allowContentAccess = false
    javaScriptCanOpenWindowsAutomatically = true
    mediaPlaybackRequiresUserGesture = false

    // Compatibility mode lets a secure page load some insecure content.
    mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

    cacheMode = WebSettings.LOAD_DEFAULT
    setNeedInitialFocus(false)
    setSaveFormData(true)

    setSupportZoom(true)
    builtInZoomControls = true
    displayZoomControls = false
    setSupportMultipleWindows(true)
    loadWithOverviewMode = true
    useWideViewPort = true
    // This runs last in the block, after the other settings are applied.
    fixUserAgent(this)
  }

  view.isSoundEffectsEnabled = false
  view.isHapticFeedbackEnabled = false

  val mgr = CookieManager.getInstance()
  mgr.setAcceptCookie(true)
  // Third-party cookie acceptance is set per view, so it needs this WebView.
  mgr.setAcceptThirdPartyCookies(view, true)
  registerAds(view)
}

// Removes the WebView markers ("; wv" and " Version/...") from the user agent
fun fixUserAgent(settings: WebSettings) {
  val orig = settings.userAgentString
  // For example, "(Linux; Android; wv) ... Version/x Chrome/..." becomes "(Linux; Android) ...
  // Chrome/...". The ignoreCase argument false makes the match case-sensitive.
  val new = orig.replace("; wv", "", false)
      .let { Regex(" Version/[^\\s]+").replace(it, "") }
  // Writes the setting back only when a marker was removed.
  if (orig != new) {
    settings.userAgentString = new
  }
}

@SuppressLint("ObsoleteSdkInt")
fun enableHardwareLayer(view: WebView) {
  view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
  // offscreenPreRaster exists only from API 23 (M), so older devices skip it.
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    view.settings.offscreenPreRaster = false
  }
}
