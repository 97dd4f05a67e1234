/*
 * Top-level serializable envelope; a missing pageProps decodes to empty defaults at every nested
 * level.
 */
package app.jalrevik

import kotlinx.serialization.Serializable

@Serializable
data class StationPageResponse(
    val pageProps: StationPageProps = StationPageProps()
)
