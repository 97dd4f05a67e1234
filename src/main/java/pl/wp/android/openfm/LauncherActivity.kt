/*
 * Shows the web UI in a WebView and joins it to the UberController view model. Hilt injection and
 * the view-model factory are wired by hand through the component manager, and onCreate sets up the
 * saved-state holder before the view model is first touched. The page reaches the view model
 * through the registered JS interface, and the view model answers through its web command channel
 * and side effects. A station link chooses the first URL and may mark autoplay, which the next
 * finished page load turns into a play script.
 */
package pl.wp.android.openfm

import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.analytics.SingularAnalytics
import app.core.LauncherActivityInjector
import app.core.checkForUpdate
import app.mediasession.LoadState
import app.mediasession.SuperAppScripts
import app.mediasession.UberController
import app.mediasession.addDocumentStartScript
import app.mediasession.registerJsInterface
import app.webview.NavigationCommand
import app.webview.WebViewFactory
import app.webview.configure
import app.webview.enableHardwareLayer
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import dagger.hilt.android.internal.managers.ActivityComponentManager
import dagger.hilt.android.internal.managers.SavedStateHandleHolder
import dagger.hilt.internal.GeneratedComponentManagerHolder
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * Hosts the web UI in a WebView. Opened from the launcher, from the media session, and with a
 * station page URL (ACTION_VIEW) and [EXTRA_AUTOPLAY] to play that station.
 */
class LauncherActivity : ComponentActivity(), GeneratedComponentManagerHolder {
    private val componentManager by lazy { ActivityComponentManager(this) }
    private var savedStateHandleHolder: SavedStateHandleHolder? = null
    /**
     * Created on first access, which is the bound references passed to registerJsInterface in
     * onCreate, so the saved-state holder is already prepared by then.
     */
    private val viewModel: UberController by viewModels()
    private lateinit var webView: WebView
    /**
     * True when the favourites cache script is registered to run at document start, so
     * injectPageScripts leaves it out.
     */
    private var favoritesCacheAtDocumentStart = false
    /**
     * Written by openStation from each handled intent and reset by the next injectPageScripts, so
     * one autoplay request plays at most once.
     */
    private var autoplayPending = false

    init {
        // Injection runs from the context-available callback, which ComponentActivity fires during
        // super.onCreate, so injected members are set before the rest of onCreate runs.
        addOnContextAvailableListener { (generatedComponent() as LauncherActivityInjector).inject(this) }
    }

    override fun componentManager(): ActivityComponentManager = componentManager

    override fun generatedComponent(): Any = componentManager.generatedComponent()

    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = DefaultViewModelFactories.getActivityFactory(this, super.defaultViewModelProviderFactory)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedStateHandleHolder = componentManager.savedStateHandleHolder.also {
            // An invalid holder gets the default creation extras here, before registerJsInterface
            // first creates the view model.
            if (it.isInvalid) it.setExtras(defaultViewModelCreationExtras)
        }
        webView = WebViewFactory(this)
        configure(webView)
        enableHardwareLayer(webView)
        webView.webViewClient = object : WebViewClient() {
            // Each finished load, including every later loadUrl, injects the page scripts again.
            override fun onPageFinished(view: WebView, url: String?) = injectPageScripts()
        }
        webView.registerJsInterface(
            onPlaybackStateChange = viewModel::onPlaybackStateChange,
            onMetadataChange = viewModel::onMetadataChange,
            onOpenStation = viewModel::onOpenStation,
            onStationSyncResult = viewModel::onStationSyncResult,
            onFavoriteStationsSyncRequest = viewModel::onFavoriteStationsSyncRequest,
            onPlayOnAndroidAutoRequest = viewModel::onPlayOnAndroidAutoRequest,
            onPauseOnAndroidAutoRequest = viewModel::onPauseOnAndroidAutoRequest,
            onUserIdChange = viewModel::onUserIdChange,
            onConsentChanged = viewModel::onConsentChanged,
            onAdRevenue = viewModel::onAdRevenue,
        )
        // When this returns null, the cache script is added after each page load instead.
        favoritesCacheAtDocumentStart = webView.addDocumentStartScript(SuperAppScripts.installFavoritesCache()) != null
        setContentView(webView)

        // Collected from onCreate, not only while started, so media buttons reach the page in the background.
        lifecycleScope.launch { viewModel.webCommandChannel.receiveAsFlow().collect(::run) }
        lifecycleScope.launch { viewModel.container.sideEffectFlow.collect(viewModel::onUserIntent) }
        lifecycleScope.launch {
            // Suspends until the state first becomes Ready; first returns only a value that
            // matches the predicate, so the cast holds.
            val ready = viewModel.container.stateFlow.first { it is LoadState.Ready } as LoadState.Ready
            // A station link from the launching intent wins over the Ready URL.
            webView.loadUrl(openStation(intent) ?: ready.url)
        }
        lifecycleScope.launch { checkForUpdate(this@LauncherActivity) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The activity's intent is replaced so later reads see this one; an intent without data
        // loads nothing.
        setIntent(intent)
        openStation(intent)?.let(webView::loadUrl)
    }

    override fun onStart() {
        super.onStart()
        viewModel.setPhoneUiVisible(true)
    }

    override fun onStop() {
        viewModel.setPhoneUiVisible(false)
        super.onStop()
    }

    override fun onDestroy() {
        savedStateHandleHolder?.clear()
        super.onDestroy()
    }

    /** The station page URL of a station link, noting whether it should play. */
    private fun openStation(intent: Intent): String? {
        // Every handled intent overwrites the flag, so an intent without the extra cancels an
        // earlier pending autoplay.
        autoplayPending = intent.getBooleanExtra(EXTRA_AUTOPLAY, false)
        SingularAnalytics.trackAppOpen(intent.dataString)
        return intent.dataString
    }

    /** After every page load: favourites cache (unless installed at document start), app version, car state, autoplay. */
    private fun injectPageScripts() {
        val script = buildString {
            if (!favoritesCacheAtDocumentStart) append(SuperAppScripts.installFavoritesCache())
            append(SuperAppScripts.appVersionScript(APP_VERSION))
            append(SuperAppScripts.androidAutoScript(viewModel.androidAutoConnectionState.connected.value))
            if (autoplayPending) append(SuperAppScripts.simulatePlayOnWebview())
        }
        // Cleared before the script runs. evaluateJavascript returns without waiting, so
        // onPageLoaded may run before the page has executed the script.
        autoplayPending = false
        webView.evaluateJavascript(script, null)
        viewModel.onPageLoaded()
    }

    private fun run(command: NavigationCommand) {
        when (command) {
            NavigationCommand.GoBack -> if (webView.canGoBack()) webView.goBack()
            is NavigationCommand.LoadUrl -> webView.loadUrl(command.url)
            is NavigationCommand.EvaluateJavascript -> webView.evaluateJavascript(command.script) { command.onResult(it ?: "null") }
        }
    }

    companion object {
        const val EXTRA_AUTOPLAY = "pl.wp.android.openfm.EXTRA_AUTOPLAY"
        private const val APP_VERSION = "4.5.1"
    }
}
