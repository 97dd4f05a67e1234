package pl.wp.android.openfm.media.player_bridge

import androidauto.FavoritesRefreshRequest
import androidauto.FavoritesRefreshResult

/**
 * Matches a favorites refresh result to the request it answers.
 */
internal fun requestIdMatchCoroutine(
    request: FavoritesRefreshRequest,
): suspend (FavoritesRefreshResult) -> Boolean = { result ->
    result.requestId == request.requestId
}
