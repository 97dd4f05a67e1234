/*
 * Answers a media browser's request for the children of a browse node, returning one page of
 * MediaItems wrapped in a LibraryResult. It first makes sure the station repository is loaded,
 * then branches on the parent id: the root, the favorites folder, ids starting with "section_" or
 * "group_", or an empty list for anything else. Each branch except the fallback builds the full
 * child list and cuts it with paginate(page, pageSize), and all branches share the same library
 * params. Opening page 0 of favorites first waits for the phone UI to answer a refresh request, so
 * the list read afterwards can reflect that refresh.
 */
package pl.wp.android.openfm.media.player_bridge

import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.session.LibraryResult
import app.nowplaying.paginate
import com.google.common.collect.ImmutableList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import res.StringRes

/**
 * Builds the paginated children of a browse node for
 * [InjectedMediaSessionService.onGetChildren], loading the station
 * repository first when it has not been loaded yet.
 */
internal suspend fun InjectedMediaSessionService.onGetChildrenCoroutine(
    parentId: String,
    page: Int,
    pageSize: Int,
): LibraryResult<ImmutableList<MediaItem>> {
    Log.i(
        "OpenFMService",
        "onGetChildren parentId=$parentId page=$page pageSize=$pageSize",
    )

    // The load runs only when the repository reports it is not loaded, and withContext moves it
    // onto the IO dispatcher instead of the caller's dispatcher.
    if (!stationRepository.isLoaded) {
        withContext(Dispatchers.IO) {
            stationRepository.loadStations()
        }
    }

    val params = libraryParamsFor()

    // Exact ids are checked before the prefix tests, and an id matching none of them gets an empty
    // list rather than an error.
    return when {
        parentId == "open_fm_root" -> {
            Log.d(
                "OpenFMService",
                "onGetChildren(BROWSE_ROOT): isLoaded=${stationRepository.isLoaded}, groups=${stationRepository.getCategories().size}, stations=${stationRepository.getStations().size}",
            )

            val children =
                rootChildrenFor()
            val window = children.paginate(page, pageSize)
            Log.d(
                "OpenFMService",
                "Returning ${window.size}/${children.size} groups to Android Auto",
            )
            LibraryResult.ofItemList(ImmutableList.copyOf(window), params)
        }

        parentId == "favorites" -> {
            // Only page 0 triggers the refresh, so fetching later pages of the same folder does
            // not wait again.
            if (page == 0) {
                val requestId = "aa-favorites-open"
                val request = requestFavoritesRefreshFor(requestId)
                Log.i(
                    "OpenFMService",
                    "Android Auto opened favorites folder -> requested WebView favorites refresh requestId=${request.requestId}",
                )
                // Waits for the phone UI to answer the favorites refresh request.
                val syncResult =
                    awaitPhoneUiSyncFor(request)
                // This count and syncResult are used only for logging, and the favorites list
                // below is read again whatever the wait returned.
                val favoritesWindowSnapshot =
                    stationRepository.getFavorites().size
                Log.i(
                    "OpenFMService",
                    "Favorites refresh wait finished requestId=${request.requestId} result=$syncResult currentFavoriteCount=$favoritesWindowSnapshot",
                )
            }

            val favorites =
                stationRepository.getFavorites()

            // An empty favorites list becomes a single placeholder item that is neither playable
            // nor browsable. It is still passed through paginate, so page and pageSize apply to it
            // just as they do to real lists.
            if (favorites.isEmpty()) {
                val emptyItem = MediaItem.Builder()
                    .setMediaId("favorites_empty")
                    .setMediaMetadata(
                        MediaMetadata.Builder()
                            .setTitle(getString(StringRes.favoritesEmpty))
                            .setIsPlayable(false)
                            .setIsBrowsable(false)
                            .build()
                    )
                    .build()

                LibraryResult.ofItemList(
                    ImmutableList.copyOf(listOf(emptyItem).paginate(page, pageSize)),
                    params,
                )
            } else {
                val window = favorites.map {
                    // Each favorite is built with "favorites" as its parent id, while group
                    // stations use the full group id.
                    stationItemFor(it, "favorites")
                }.paginate(page, pageSize)
                LibraryResult.ofItemList(ImmutableList.copyOf(window), params)
            }
        }

        parentId.startsWith("section_") -> {
            val children = childrenForSectionFor(parentId)
            val window = children.map { categoryItemFor(it) }.paginate(page, pageSize)
            LibraryResult.ofItemList(ImmutableList.copyOf(window), params)
        }

        parentId.startsWith("group_") -> {
            // For example, "group_rock" yields the category "rock".
            val category = parentId.removePrefix("group_")
            val stations =
                stationRepository.getStationsInCategory(category)
            val window = stations.map { stationItemFor(it, parentId) }.paginate(page, pageSize)
            LibraryResult.ofItemList(ImmutableList.copyOf(window), params)
        }

        else -> {
            LibraryResult.ofItemList(ImmutableList.of(), params)
        }
    }
}
