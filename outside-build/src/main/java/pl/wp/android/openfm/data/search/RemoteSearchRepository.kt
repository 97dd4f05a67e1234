package pl.wp.android.openfm.data.search

import app.main.core.shared.data.search.SearchApiService
import app.main.core.shared.data.search.SearchRepository
import app.main.core.shared.domain.mapper.search.SearchResponseToSearchResultMapper
import app.main.core.shared.domain.model.SearchError
import app.main.core.shared.domain.model.SearchResult

import q.a.d0.j
import q.a.v_2

class RemoteSearchRepository(
    private val retrofitSearchApiService: SearchApiService,
    private val searchResponseToSearchResultMapper: SearchResponseToSearchResultMapper
) : SearchRepository {
    /**
     * The query goes to the API service unchanged, and its response is converted by
     * searchResponseToSearchResultMapper.
     */
    override fun search(query: String): v_2<SearchResult> {
        return retrofitSearchApiService.search(query)
            .h(searchResponseToSearchResultMapper::map)
            .k(SearchErrorMapper)
    }

    /**
     * Wraps every Throwable, of any type, in a SearchError that keeps the original; it never
     * rethrows.
     */
    private object SearchErrorMapper : j<Throwable, SearchError> {
        override fun apply(t: Throwable): SearchError {
            return SearchError(t)
        }
    }

}
