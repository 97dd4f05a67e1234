// Stand-in for Google Mobile Ads, which no registry here serves at a version with the WebView API
// for Ads. It only keeps the WebViews registered with it; no ads are requested or shown.
package com.google.android.gms.ads

import android.webkit.WebView

object MobileAds {
    /** WebViews registered for ad signals, in order. */
    val registeredWebViews: MutableList<WebView> = mutableListOf()

    fun registerWebView(webView: WebView) {
        registeredWebViews += webView
    }
}
