package support

import android.content.Context
import android.content.Intent
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.lifecycle.ViewModelProvider
import app.mediasession.UberController
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import pl.wp.android.openfm.LauncherActivity

/** Keeps every script a WebView evaluates, with its callback, so a test can answer as the page. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<Pair<String, ValueCallback<String>?>>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script to callback
        super.evaluateJavascript(script, callback)
    }

    fun evaluated(call: String): List<String> = scripts.map { it.first }.filter { call in it }
}

/** Play's app update service, for the launcher's update check. */
@Implements(AppUpdateManagerFactory::class)
class ShadowAppUpdateManagerFactory {
    companion object {
        var manager: AppUpdateManager? = null

        @Implementation
        @JvmStatic
        fun create(context: Context): AppUpdateManager = manager!!
    }
}

/** The launcher as the phone shows it, with its WebView and the page's bridge. */
class Phone(intent: Intent? = null) {
    val controller: ActivityController<LauncherActivity> =
        Robolectric.buildActivity(LauncherActivity::class.java, intent).also { Host.server }.setup()
    val webView = controller.get().findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    val page: RecordingWebView get() = Shadow.extract(webView)
    val viewModel: UberController get() = ViewModelProvider(controller.get())[UberController::class.java]
    val bridge get() = page.getJavascriptInterface("superapp")!!

    /** Calls a method of window.superapp as the page does. */
    fun call(method: String, vararg args: Any?) {
        bridge.javaClass.methods.first { it.name == method }.invoke(bridge, *args)
        Host.waitUntil { true }
    }

    fun pageLoaded() {
        Host.waitUntil { page.lastLoadedUrl != null }
        page.webViewClient.onPageFinished(webView, page.lastLoadedUrl)
        Host.waitUntil { true }
    }
}
