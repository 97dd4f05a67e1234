/*
 * Checks application startup under Robolectric. It checks that the Hilt graph gives the same
 * singletons to every ServiceDependencies entry point, and that the launcher loads the URL its
 * UberController reports as Ready. It also checks that the media service builds its single session
 * around a StateDrivenPlayer once a browser connects.
 */
package pl.wp.android.openfm

import android.webkit.WebView
import androidx.lifecycle.ViewModelProvider
import app.mediasession.LoadState
import app.mediasession.UberController
import app.nowplaying.ServiceDependencies
import dagger.hilt.android.EntryPointAccessors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.wp.android.openfm.media.player_bridge.StateDrivenPlayer
import support.Host

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * Stops the media service after each test so that a started service does not outlive its test.
     */
    @After
    fun stopService() = Host.stopMediaService()

    @Test
    fun applicationGraphServesOneSetOfSingletonsToTheService() {
        val app = Host.app
        assertTrue(app is OpenFMApplication)
        val first = EntryPointAccessors.fromApplication(app, ServiceDependencies::class.java)
        val second = EntryPointAccessors.fromApplication(app, ServiceDependencies::class.java)
        // Two separate entry point lookups must return the same instances, which shows they are
        // singletons of the application graph.
        assertSame(first.stationRepository(), second.stationRepository())
        assertSame(first.playerState(), second.playerState())
    }

    @Test
    fun launcherGetsItsViewModelFromTheGraphAndLoadsTheWebApp() {
        Host.server
        val activity = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        val viewModel = ViewModelProvider(activity)[UberController::class.java]
        // The WebView is taken as the first child of the content view; the cast fails the test if
        // something else is there.
        val webView = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        Host.waitUntil { shadowOf(webView).lastLoadedUrl != null }
        // The cast fails the test unless loading has reached Ready, and Ready's url must be what
        // the WebView loaded.
        val ready = viewModel.container.stateFlow.value as LoadState.Ready
        assertEquals(ready.url, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun mediaServiceBuildsItsSessionAroundTheStateDrivenPlayer() {
        val service = Host.startMediaService().get()
        Host.connectBrowser()
        // The session exists only after a browser connects, and there must be exactly one.
        assertTrue(service.sessions.single().player is StateDrivenPlayer)
    }
}
