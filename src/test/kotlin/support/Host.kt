package support

import android.app.Application
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.SessionToken
import app.jalrevik.PlayerState
import app.nowplaying.ServiceDependencies
import com.google.common.util.concurrent.ListenableFuture
import dagger.hilt.android.EntryPointAccessors
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration
import pl.wp.android.openfm.media.player_bridge.InjectedMediaSessionService
import stubs.StubServer

/** The host's part for the start and the tests: the stub server, the main looper, the car. */
object Host {
    const val CAR_PACKAGE = "com.google.android.projection.gearhead"

    /** One stub server per JVM: the app reads its URLs once, so it starts before any app code runs. */
    val server: StubServer by lazy { StubServer.start().also { it.applySystemProperties() } }

    val app: Application get() = server.let { RuntimeEnvironment.getApplication() }

    private val serviceComponent get() = ComponentName(app, InjectedMediaSessionService::class.java)

    /**
     * Runs the main looper until [condition] holds, moving the test's clock on by [tickMs] each
     * round, as time passes meanwhile; background threads keep running.
     */
    fun waitUntil(timeoutMs: Long = 15_000, tickMs: Long = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met within $timeoutMs ms" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(tickMs))
            Thread.sleep(5)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun <T> await(future: ListenableFuture<T>): T {
        waitUntil { future.isDone }
        return future.get()
    }

    private var service: ServiceController<InjectedMediaSessionService>? = null

    /** Creates the media service as the system does, and routes binds to it. */
    fun startMediaService(): ServiceController<InjectedMediaSessionService> {
        server
        val controller = Robolectric.buildService(InjectedMediaSessionService::class.java).create()
        service = controller
        val binder = controller.get().onBind(Intent(MediaLibraryService.SERVICE_INTERFACE).setComponent(serviceComponent))
        shadowOf(app).setComponentNameAndServiceForBindService(serviceComponent, binder)
        return controller
    }

    /** Destroys the started service; media3 allows one session per id in a process. */
    fun stopMediaService() {
        service?.destroy()
        service = null
    }

    /** The application graph's singletons, as the media service gets them. */
    val graph: ServiceDependencies get() = EntryPointAccessors.fromApplication(app, ServiceDependencies::class.java)

    /** Android Auto's browser, once the service has prepared the resume station for it. */
    fun connectCar(): MediaBrowser = connectBrowser().also {
        waitUntil { graph.playerState().value.playbackMode == PlayerState.PlaybackMode.NATIVE }
    }

    /** A media browser from [packageName], as Android Auto connects to the service. */
    fun connectBrowser(packageName: String = CAR_PACKAGE, listener: MediaBrowser.Listener? = null): MediaBrowser {
        val context = object : ContextWrapper(app) {
            override fun getPackageName() = packageName
        }
        val builder = MediaBrowser.Builder(context, SessionToken(app, serviceComponent))
        listener?.let(builder::setListener)
        return await(builder.buildAsync())
    }
}

/** Plays the [index]th station of the folder [parentId], as the car's user picks it. */
fun MediaBrowser.playFrom(parentId: String, index: Int) {
    setMediaItem(Host.await(getChildren(parentId, 0, 50, null)).value!![index])
    prepare()
    play()
    Host.waitUntil { isPlaying }
}
