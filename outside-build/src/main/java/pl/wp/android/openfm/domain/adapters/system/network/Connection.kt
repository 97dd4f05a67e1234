/*
 * Reports connectivity and whether the network is mobile, Wi-Fi or other.
 */
package pl.wp.android.openfm.domain.adapters.system.network

interface Connection {

    val type: Type

    fun isConnected(): Boolean

    enum class Type {
        MOBILE,
        WIFI,
        OTHER
    }
}
