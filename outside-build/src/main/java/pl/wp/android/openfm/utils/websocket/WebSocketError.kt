/*
 * Lists WebSocket error states; its single value is DISCONNECTED.
 */
package pl.wp.android.openfm.utils.websocket

enum class WebSocketError {
    DISCONNECTED,
}
