// Stand-in for the Mux Data SDK's customer metadata, which no registry here serves (see
// com/mux/stats/sdk/muxstats/MuxStatsSdkMedia3.kt in this folder).
package com.mux.stats.sdk.core.model

class CustomerData(
    var customerPlayerData: CustomerPlayerData?,
    var customerVideoData: CustomerVideoData?,
    var customerViewData: CustomerViewData?,
)

class CustomerPlayerData {
    var environmentKey: String? = null
    var playerName: String? = null
    var playerVersion: String? = null
    var playerInitTime: Long? = null
    var subPropertyId: String? = null
    var viewerUserId: String? = null
}

class CustomerVideoData {
    var videoId: String? = null
    var videoTitle: String? = null
    var videoSourceUrl: String? = null
    var videoStreamType: String? = null
}

class CustomerViewData {
    var viewSessionId: String? = null
}
