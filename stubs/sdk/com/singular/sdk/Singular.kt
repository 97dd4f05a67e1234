// Stand-in for the Singular attribution SDK, which no registry here serves. It keeps the calls the
// app makes, in order, so the start and the tests can show what attribution would have received.
package com.singular.sdk

import org.json.JSONObject

object Singular {
    /** Every call received, as "name(arguments)". */
    val received: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    /** Global properties currently set. */
    val globalProperties: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap()

    var customUserId: String? = null
        private set

    /** True while data sharing is limited. */
    var dataSharingLimited: Boolean = false
        private set

    fun setGlobalProperty(key: String, value: String, overrideExisting: Boolean): Boolean {
        record("setGlobalProperty($key=$value)")
        if (!overrideExisting && key in globalProperties) return false
        globalProperties[key] = value
        return true
    }

    fun setCustomUserId(userId: String) {
        customUserId = userId
        record("setCustomUserId($userId)")
    }

    fun unsetCustomUserId() {
        customUserId = null
        record("unsetCustomUserId()")
    }

    /** An event with optional attributes given as key, value, key, value. */
    fun event(name: String, vararg attributes: Any?): Boolean = record("event(${(listOf(name) + attributes).joinToString()})")

    fun eventJSON(name: String, args: JSONObject): Boolean = record("eventJSON($name, $args)")

    fun adRevenue(adData: SingularAdData) {
        record("adRevenue(${adData.adPlatform}, ${adData.currency}, ${adData.revenue})")
    }

    fun setFCMDeviceToken(token: String) {
        record("setFCMDeviceToken(${token.length} chars)")
    }

    fun limitDataSharing(shouldLimitDataSharing: Boolean) {
        dataSharingLimited = shouldLimitDataSharing
        record("limitDataSharing($shouldLimitDataSharing)")
    }

    private fun record(call: String): Boolean = received.add(call)
}
