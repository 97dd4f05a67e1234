package pl.wp.player.api.ads.impl.wptv

/**
 * Class containing returned ad extension data.
 */
data class AdExtension(val type: String, val options: List<Option>) {

    /**
     * Options stay a List, so repeated names are kept in order.
     */
    data class Option(val name: String, val value: String)
}
