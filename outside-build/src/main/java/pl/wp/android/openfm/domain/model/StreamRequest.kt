/*
 * Asks to play a station at a position; preroll is off by default.
 */
package pl.wp.android.openfm.domain.model

import common.modules.app.radio.domain.model.Station

data class StreamRequest(
    val station: Station,
    val position: Int,
    val playPreroll: Boolean = false
)
