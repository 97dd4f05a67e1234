/*
 * Maps the device's active network to a Connection.Type of MOBILE, WIFI or OTHER through the
 * system connectivity service. On API level M and above it reads the transports of the active
 * network's capabilities. Below M it reads the legacy active network info type. A missing service,
 * network or info gives OTHER.
 */
package pl.wp.android.openfm.framework.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import pl.wp.android.openfm.domain.adapters.system.network.Connection
import pl.wp.android.openfm.platform.context.ContextProvider
import pl.wp.android.openfm.tools.version.VersionInfo

/**
 * Class providing methods and data related to connection that interacts with Android system.
 *
 * @property contextProvider context provider used to get context.
 * @property versionInfo information about system version.
 */
class ConnectionImpl(
    private val contextProvider: ContextProvider,
    private val versionInfo: VersionInfo
) : Connection {

    /**
     * Resolved once, on first access. It may be null if the service is unavailable, and the getter
     * then returns OTHER.
     */
    private val connectivityManager by lazy {
        contextProvider.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
    }

    @Suppress("DEPRECATION")
    override val type: Connection.Type
        get() {
            connectivityManager?.run {
                if (versionInfo.sdkInt >= Build.VERSION_CODES.M) {
                    return getNetworkCapabilities(activeNetwork)?.run {
                        when {
                            // Cellular is checked before Wi-Fi, so a network that reports both
                            // transports counts as MOBILE.
                            hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> Connection.Type.MOBILE
                            hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> Connection.Type.WIFI
                            // unspecified
                            else -> Connection.Type.OTHER
                        }
                    } ?: Connection.Type.OTHER
                } else {
                    // Fallback for versions below M, using the legacy network type constants.
                    return activeNetworkInfo?.type?.let {
                        when (it) {
                            ConnectivityManager.TYPE_MOBILE -> Connection.Type.MOBILE
                            ConnectivityManager.TYPE_WIFI -> Connection.Type.WIFI
                            // unspecified
                            else -> Connection.Type.OTHER
                        }
                    } ?: Connection.Type.OTHER
                }
            }
            return Connection.Type.OTHER
        }
}
