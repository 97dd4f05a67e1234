/*
 * Reports whether the device has internet access. isNetworkAvailable answers once, and
 * networkStatusFlow turns system network callbacks into a stream of those answers. The callbacks
 * ignore which network changed and recompute availability from the active network, so emissions
 * always describe the active network. The flow unregisters its callback when collection stops, and
 * conflate keeps only the latest value for slow collectors.
 */
package app.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate

/**
 * Returns true if the active network has validated internet access.
 * Uses modern [ConnectivityManager.getNetworkCapabilities] on API 23+,
 * with a deprecation-safe fallback for older APIs.
 */
@Suppress("DEPRECATION")
fun isNetworkAvailable(context: Context): Boolean {
    // A missing service, or one of an unexpected type, counts as offline.
    val connectivityManager =
        context.getSystemService(
            Context.CONNECTIVITY_SERVICE,
        ) as? ConnectivityManager ?: return false

    // On API 23 and later, the network must offer internet and be validated by the system, so a
    // network blocked by an unanswered captive portal counts as unavailable.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(
            network,
        ) ?: return false
        capabilities.hasCapability(
            NetworkCapabilities.NET_CAPABILITY_INTERNET,
        ) &&
            capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_VALIDATED,
            )
    } else {
        // Older APIs only check that the active network is connected.
        val networkInfo = connectivityManager.activeNetworkInfo
        networkInfo != null && networkInfo.isConnected
    }
}

/**
 * Emits [Boolean] network availability and keeps it updated.
 * Uses [ConnectivityManager.NetworkCallback] — zero polling.
 */
fun networkStatusFlow(
    context: Context,
): Flow<Boolean> = callbackFlow {
    val connectivityManager =
        context.getSystemService(
            Context.CONNECTIVITY_SERVICE,
        ) as? ConnectivityManager

    // Without a manager, the flow emits false once and stays open until it is cancelled.
    if (connectivityManager == null) {
        trySend(false)
        awaitClose()
        return@callbackFlow
    }

    val callback = ConnectivityCallback(this, context)

    val request =
        NetworkRequest
            .Builder()
            .addCapability(
                NetworkCapabilities.NET_CAPABILITY_INTERNET,
            ).build()

    connectivityManager.registerNetworkCallback(
        request,
        callback,
    )

    // Sends the current state right away, so collectors get a value even if no matching network
    // exists and no callback fires.
    trySend(
        isNetworkAvailable(context),
    )

    awaitClose {
        connectivityManager
            .unregisterNetworkCallback(callback)
    }
}.conflate()

/**
 * [ConnectivityManager.NetworkCallback] that emits network availability on change.
 */
private class ConnectivityCallback(
    private val producerScope: ProducerScope<Boolean>,
    private val context: Context,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        producerScope.trySend(isNetworkAvailable(context))
    }

    override fun onCapabilitiesChanged(
        network: Network,
        networkCapabilities: NetworkCapabilities,
    ) {
        producerScope.trySend(isNetworkAvailable(context))
    }

    // Another network may still be active after one is lost, so availability is recomputed rather
    // than sent as false.
    override fun onLost(network: Network) {
        producerScope.trySend(isNetworkAvailable(context))
    }
}
