/*
 * Keeps the search screen's state and runs searches for query texts emitted by the subject of the
 * injected SearchStateUseCase. Each text is debounced, mapped and searched, with switchMap letting
 * a newer query supersede an older one, and MvRx's execute folds each Async result into the state
 * through SearchResultReducer. The nested classes and objects are reducers that return a copy of
 * SearchState with one or two fields changed. The companion creates instances through Koin with
 * the state MvRx supplies.
 */
package pl.wp.android.openfm.ui.search

import core.app.radio.shared.presentation.base.BaseViewModel
import core.app.radio.shared.presentation.logging.LogIfErrorConsumer
import core.app.radio.shared.domain.usecase.search.SearchInteractor
import core.app.radio.shared.domain.usecase.search.SearchRequestFunction
import core.app.radio.shared.domain.usecase.search.SearchStateUseCase
import core.app.radio.shared.domain.usecase.search.SearchTextMapper
import core.app.radio.shared.domain.model.SearchResult
import com.airbnb.mvrx.Async
import com.airbnb.mvrx.MvRxViewModelFactory
import com.airbnb.mvrx.Uninitialized
import com.airbnb.mvrx.ViewModelContext
import io.reactivex.schedulers.Schedulers
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf
import java.util.concurrent.TimeUnit

class SearchViewModel(
    initialState: SearchState,
    private val getSearchResult: SearchInteractor,
    private val getSearchResultWithDebounce: SearchStateUseCase
) : BaseViewModel<SearchState>(initialState) {

    init {
        // Debounced queries are searched, errors logged, and the result reduced into the state
        getSearchResultWithDebounce.subject
            .debounce(800L, TimeUnit.MILLISECONDS, Schedulers.computation())
            .map(SearchTextMapper.INSTANCE)
            .switchMap(SearchRequestFunction(getSearchResult))
            .observeOn(Schedulers.io())
            .doOnNext(LogIfErrorConsumer(this))
            .execute(SearchResultReducer)
    }

    /**
     * Sets only typedSearchText and does not itself start a search, since searches come only from
     * the subject read in init.
     */
    class Search(private val text: String) : (SearchState) -> SearchState {
        override fun invoke(currentState: SearchState): SearchState {
            return currentState.copy(
                typedSearchText = text
            )
        }
    }

    /**
     * Makes the same state change as Search; any debouncing happens in the subject pipeline, not
     * in this reducer.
     */
    class SearchWithDebounce(private val text: String) : (SearchState) -> SearchState {
        override fun invoke(currentState: SearchState): SearchState {
            return currentState.copy(
                typedSearchText = text
            )
        }
    }

    /**
     * Also resets the result to Uninitialized, so results for the cleared text are no longer
     * shown.
     */
    object CancelSearch : (SearchState) -> SearchState {
        override fun invoke(currentState: SearchState): SearchState {
            return currentState.copy(
                typedSearchText = "",
                searchResult = Uninitialized
            )
        }
    }

    class SaveListPosition(private val position: Int) : (SearchState) -> SearchState {
        override fun invoke(currentState: SearchState): SearchState {
            return currentState.copy(
                listPosition = position
            )
        }
    }

    /**
     * Receives the Loading, Success or Fail values produced by execute and replaces only
     * searchResult, keeping the typed text and list position.
     */
    object SearchResultReducer : (SearchState, Async<SearchResult>) -> SearchState {
        override fun invoke(currentState: SearchState, searchResult: Async<SearchResult>): SearchState {
            return currentState.copy(
                searchResult = searchResult
            )
        }
    }

    companion object : MvRxViewModelFactory<SearchViewModel, SearchState> {
        @JvmStatic
        override fun create(viewModelContext: ViewModelContext, state: SearchState): SearchViewModel {
            // The state MvRx provides is passed to Koin as a parameter, so restored state reaches
            // the constructor.
            return viewModelContext.activity.inject<SearchViewModel> { parametersOf(state) }.value
        }

        /**
         * Null leaves MvRx to build the default state itself.
         */
        override fun initialState(viewModelContext: ViewModelContext): SearchState? = null
    }
}
