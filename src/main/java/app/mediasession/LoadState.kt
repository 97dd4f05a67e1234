/*
 * Represents a load that is either still pending or finished with a URL.
 */
package app.mediasession

sealed class LoadState {
    data object Loading : LoadState()
    data class Ready(val url: String) : LoadState()
}
