/*
 * Ad exception for DAI failures, passing its info text to the AdException constructor.
 */
package pl.wp.player.dai

import pl.wp.player.AdException

internal data class DaiException(
    val info: String
) : AdException(info)
