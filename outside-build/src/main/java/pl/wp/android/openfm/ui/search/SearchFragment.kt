/*
 * Shows the search screen as an Epoxy-built list that follows the state of an activity-scoped
 * SearchViewModel. onViewCreated restores the typed text and the saved scroll position, wires up
 * the input and touch listeners, and starts debounced observation of search results.
 * createEpoxyController rebuilds the list on each state: either a single no-results row, or
 * sections for playlists, then artists, then tracks, with often-playing station sections nested
 * after artists and after tracks. onDestroyView writes the scroll position back to the view model,
 * and ScrollToTopObserver jumps the list to the top when rows are inserted at the start.
 */
package pl.wp.android.openfm.ui.search

import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.EpoxyController
import com.airbnb.mvrx.Fail
import com.airbnb.mvrx.activityViewModel
import com.airbnb.mvrx.withState
import kotlinx.android.synthetic.main.fragment_search.*
import org.koin.android.ext.android.inject
import pl.wp.android.openfm.R
import pl.wp.android.openfm.domain.search.SearchResultData
import pl.wp.android.openfm.domain.search.model.ArtistData
import pl.wp.android.openfm.domain.search.model.PlaylistData
import pl.wp.android.openfm.domain.search.model.StationData
import pl.wp.android.openfm.domain.search.model.TrackData
import pl.wp.android.openfm.framework.analytics.Analyst
import pl.wp.android.openfm.ui.base.BaseEpoxyFragment
import pl.wp.android.openfm.ui.base.core.MvRxEpoxyController
import pl.wp.android.openfm.ui.base.extensions.buildController
import pl.wp.android.openfm.ui.base.extensions.doAfterFirstBuild
import pl.wp.android.openfm.ui.extensions.doOnImeActionSearchClick
import pl.wp.android.openfm.ui.extensions.doOnMotionEventDetected
import pl.wp.android.openfm.ui.extensions.getListPosition
import pl.wp.android.openfm.ui.extensions.scrollToPositionWithOffset
import pl.wp.android.openfm.ui.extensions.setupActivity
import pl.wp.android.openfm.ui.playlist.views.PlaylistCarouselModel
import pl.wp.android.openfm.ui.playlist.views.PlaylistItemsModel
import pl.wp.android.openfm.ui.playlist.views.itemModel
import pl.wp.android.openfm.ui.search.views.ArtistModel
import pl.wp.android.openfm.ui.search.views.HeaderModel
import pl.wp.android.openfm.ui.search.views.OftenPlayingModel
import pl.wp.android.openfm.ui.search.views.SearchNoResultsModel
import pl.wp.android.openfm.ui.search.views.TrackModel

/**
 * Presents [RecyclerView] with search results received from [SearchViewModel]
 */
class SearchFragment : BaseEpoxyFragment() {
    override fun getLayoutId() = R.layout.fragment_search

    override fun onDestroyView() {
        // This undoes the registration made in onViewCreated, so each view lifetime adds the
        // observer once and removes it before the view is torn down.
        recyclerView.adapter?.unregisterAdapterDataObserver(scrollToTopObserver)
        // The view model is activity-scoped, so this position outlives the view and is what the
        // scroll after the first build restores.
        viewModel.saveListPosition(recyclerView.getListPosition())
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val activity = requireActivity()
        setupActivity(activity)
        // The typed text lives in the view model's state, which survives view recreation, so the
        // field is refilled from it.
        withState(viewModel) { searchInputEditText.setText(it.typedSearchText) }
        // The scroll waits for the first build because before it the adapter has no rows to scroll
        // to.
        epoxyController.doAfterFirstBuild {
            withState(viewModel) { recyclerView.scrollToPositionWithOffset(it.listPosition) }
        }
        recyclerView.adapter?.registerAdapterDataObserver(scrollToTopObserver)

        cancelTextView.setOnClickListener(CancelClickListener(this))
        searchInputEditText.addTextChangedListener(SearchTextWatcher(this))
        // The IME search action searches at once with the current text, apart from the debounced
        // result path, and then hides the keyboard.
        searchInputEditText.doOnImeActionSearchClick {
            viewModel.search(searchInputEditText.text.toString())
            hideKeyboard()
        }
        // Any touch on the list dismisses the keyboard.
        recyclerView.doOnMotionEventDetected { hideKeyboard() }

        // Each change of searchResult is observed with a debounce, and failures are passed to
        // showError.
        viewModel.getSearchResultWithDebounce(SearchState::searchResult) { showError(it) }
        analyst.trackView(Analyst.AppView.SEARCH)
    }

    /**
     * This runs for every state. A Fail result stops the build after one no-results row, so
     * nothing else is added for that state.
     */
    override fun createEpoxyController(): MvRxEpoxyController = buildController(viewModel) { state ->
        if (state.searchResult is Fail) {
            add(SearchNoResultsModel().id("no_results"))
            return@buildController
        }

        if (state.typedSearchText.isEmpty()) {
            // keep the text field in sync with an emptied search text
            requireActivity().runOnUiThread { searchInputEditText.text.clear() }
        }

        (state.searchResult() as? SearchResultData)?.let { searchResultData ->
            if (searchResultData.playlists.isEmpty()
                && searchResultData.artists.isEmpty()
                && searchResultData.oftenPlayingArtists.isEmpty()
                && searchResultData.tracks.isEmpty()
                && searchResultData.oftenPlayingTracks.isEmpty()) {

                // A no-results row is added only when all five result lists are empty.
                add(SearchNoResultsModel().id("no_results"))
            } else {
                searchResultData.run {
                    // Sections are added in this fixed order: playlist carousels, then artists
                    // with their stations, then tracks with their stations.
                    addPlaylistCarousels(sectionId, playlists)
                    addArtists(artists, oftenPlayingArtists)
                    addTracks(tracks, oftenPlayingTracks)
                }
            }
        }
    }

    /**
     * The header and artist rows appear only when artists is non-empty, but often-playing stations
     * are appended in every case, so they can show without the artists header.
     */
    private fun EpoxyController.addArtists(artists: List<ArtistData>, oftenPlayingArtists: List<StationData>) {
        if (artists.isNotEmpty()) {
            add(HeaderModel()
                .id("header_art")
                .title(resources.getString(R.string.search_header_artists)))

            artists.forEach { artist ->
                add(ArtistModel()
                    .id(artist.hashCode())
                    .name(artist.title)
                    .image(artist.image)
                    .subtitle(artist.subtitle)
                    .url(artist.url)
                    .onClick(ArtistClickListener(artist, this@SearchFragment, this@addArtists)))
            }
        }

        addOftenPlayingStations(oftenPlayingArtists)
    }

    /**
     * This follows the same pattern as addArtists, applied to tracks and their often-playing
     * stations.
     */
    private fun EpoxyController.addTracks(tracks: List<TrackData>, oftenPlayingTracks: List<StationData>) {
        if (tracks.isNotEmpty()) {
            add(HeaderModel()
                .id("header_tracks")
                .title(resources.getString(R.string.search_header_tracks)))

            tracks.forEach { track ->
                add(TrackModel()
                    .id(track.hashCode())
                    .name(track.title)
                    .artist(track.artist)
                    .subtitle(track.subtitle)
                    .url(track.url)
                    .onClick(TrackClickListener(track, this@SearchFragment, this@addTracks)))
            }
        }

        addOftenPlayingStations(oftenPlayingTracks)
    }

    /**
     * Each station adds a title row keyed by its title, followed by carousels whose section id is
     * the title's hashCode. Two stations with different titles therefore give different carousel
     * ids even when they list the same playlist id.
     */
    private fun EpoxyController.addOftenPlayingStations(oftenPlayingOnStations: List<StationData>) {
        oftenPlayingOnStations.forEach { oftenPlayingOnStation ->
            add(OftenPlayingModel()
                .id(oftenPlayingOnStation.title)
                .title(oftenPlayingOnStation.title))

            addPlaylistCarousels(oftenPlayingOnStation.title.hashCode().toLong(), oftenPlayingOnStation.playlists)
        }
    }

    /**
     * Each playlist becomes a carousel with an 8-span grid, whose inner adapter maps its items to
     * models by index.
     */
    private fun EpoxyController.addPlaylistCarousels(sectionId: Long, stations: List<PlaylistData>) {
        stations.forEach { station ->
            add(PlaylistCarouselModel()
                // in various search result there can be the same stations
                .id(sectionId, station.id)
                .title(station.title)
                .subtitle(station.subtitle)
                .spanCount(8)
                .onClick(SectionClickListener(station, this@SearchFragment, this@addPlaylistCarousels, sectionId))
                .adapter(PlaylistItemsModel()
                    .id(station.items.hashCode())
                    .models(station.items.mapIndexed { position, track -> track.itemModel(position) })))
        }
    }

    /**
     * The view model is shared with the activity, so its state persists while this fragment's view
     * is destroyed and recreated.
     */
    private val viewModel: SearchViewModel by activityViewModel()

    private val inputMethodManager: InputMethodManager by inject()

    private val analyst: Analyst by inject()

    private val sectionId = 18L
    private val scrollToTopObserver = ScrollToTopObserver()

    private fun hideKeyboard() {
        // Flag 0 requests the default hide behaviour of InputMethodManager.
        inputMethodManager.hideSoftInputFromWindow(searchInputEditText.windowToken, 0)
    }

    /**
     * The keyboard is hidden before navigating, so it does not stay open over the opened section.
     */
    private fun openStation(stationId: Int) {
        hideKeyboard()
        openSection(stationId)
    }

    /**
     * A carousel click opens the station by the playlist's id through the fragment's openStation.
     */
    class SectionClickListener(private val item: PlaylistData,
                               private val fragment: SearchFragment,
                               epoxyController: EpoxyController,
                               sectionId: Long) : View.OnClickListener {
        override fun onClick(v: View) {
            fragment.openStation(item.id)
        }
    }

    /**
     * This is an inner class so it can reach recyclerView. An insert starting at position 0
     * scrolls back to the top, while an insert starting at position 5, for example, leaves the
     * scroll unchanged.
     */
    inner class ScrollToTopObserver : RecyclerView.AdapterDataObserver() {
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            if (positionStart == DEFAULT_POSITION) {
                recyclerView.layoutManager?.scrollToPosition(DEFAULT_POSITION)
            }
        }
    }

    private companion object {
        /**
         * This is the index of the first row in the list.
         */
        const val DEFAULT_POSITION = 0
    }
}
