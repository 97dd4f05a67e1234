/*
 * Holds the inputs for one ad request: duration and rekid are required, and the other fields
 * default to null or false.
 */
package pl.wp.player.api.ads.impl.wptv

data class AdsRequestParams(
    val duration: Int,
    val rekid: Int,
    val minage: Int? = null,
    val drastic: Int? = null,
    val mid: Int? = null,
    val videoBlockDuration: Int? = null,
    val audioBlockDuration: Int? = null,
    val videoBlockType: String? = null,
    val cappingEnabled: Boolean = false
)
