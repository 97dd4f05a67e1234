/*
 * Immutable value of count, optional url and gaveUp flag, each defaulted.
 */
package app.mediasession

public data class WebViewRestart(
    val count: Int = 0,
    val url: String? = null,
    val gaveUp: Boolean = false,
)
