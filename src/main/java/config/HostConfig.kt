package config

/**
 * App and host settings shared by the player, the repositories and the analytics trackers.
 * Mux monitoring is on whenever an environment key is set.
 */
data class HostConfig(
    val showcaseId: String,
    val mediaAppSource: String,
    val mediaAppVer: String,
    val deviceType: String,
    val userAgent: String,
    val muxEnvKey: String,
    val mediaSn: Boolean,
    val showSrv: Boolean,
    val verboseLogging: Boolean = false,
) {
    val muxEnabled: Boolean get() = muxEnvKey.isNotBlank()
    val appVersion: String get() = mediaAppVer
    val appDeviceType: String get() = deviceType

    /** media.gif "SN" value. */
    val service: String get() = mediaAppSource

    /** show.gif "srv" value. */
    val srv: String get() = showcaseId
}
