/*
 * Builds the Ready state that carries the fixed web app URL.
 */
package app.mediasession

internal object RouteStateReducer {
    fun reduceToWebUrl(): LoadState =
        LoadState.Ready("https://radio.example/?source=pwa-android")
}
