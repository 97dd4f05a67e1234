/*
 * Starts an asynchronous media3 MediaController connection for a session token and returns a
 * handle that can release it.
 */
package app.nowplaying

import android.content.Context
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import javax.inject.Provider

class MediaControllerFactory(
    private val sessionToken: Provider<SessionToken>,
) {
    fun connect(context: Context): ControllerConnection {
        // The token is fetched from the provider on each connect call.
        val future = MediaController.Builder(context, sessionToken.get()).buildAsync()
        return ControllerConnection(future)
    }

    class ControllerConnection(private val controllerFuture: ListenableFuture<MediaController>) {
        fun release() {
            MediaController.releaseFuture(controllerFuture)
        }
    }
}
