package support

import android.app.Application
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import pl.wp.android.openfm.media.player_bridge.InjectedMediaSessionService
import stubs.StubServer

/** The host's part for the start and the tests: the stub server, the main looper, the car. */
object Host {
    const val CAR_PACKAGE = "com.google.android.projection.gearhead"

    /** One stub server per JVM: the app reads its URLs once. */
    val server: StubServer by lazy { StubServer.start().also { it.applySystemProperties() } }

    val app: Application get() = RuntimeEnvironment.getApplication()

    private val serviceComponent get() = ComponentName(app, InjectedMediaSessionService::class.java)

    /** Runs the main looper until [condition] holds; background threads keep running meanwhile. */
    fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met within $timeoutMs ms" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun <T> await(future: ListenableFuture<T>): T {
        waitUntil { future.isDone }
        return future.get()
    }

    private var service: ServiceController<InjectedMediaSessionService>? = null

    /**
     * Creates the media service as the system does, and routes binds to it. The service of an
     * earlier test is destroyed first: media3 allows one session per id in a process.
     */
    fun startMediaService(): ServiceController<InjectedMediaSessionService> {
        server
        service?.let { runCatching { it.destroy() } }
        val controller = Robolectric.buildService(InjectedMediaSessionService::class.java).create()
        service = controller
        val binder = controller.get().onBind(Intent(MediaLibraryService.SERVICE_INTERFACE).setComponent(serviceComponent))
        shadowOf(app).setComponentNameAndServiceForBindService(serviceComponent, binder)
        return controller
    }

    /** A media browser from [packageName], as Android Auto connects to the service. */
    fun connectBrowser(packageName: String = CAR_PACKAGE): MediaBrowser {
        val context = object : ContextWrapper(app) {
            override fun getPackageName() = packageName
        }
        return await(MediaBrowser.Builder(context, SessionToken(app, serviceComponent)).buildAsync())
    }
}
