/*
 * Runs a query through the API service, maps the response to a SearchResult, and turns any error
 * into a SearchError instead of failing the Single.
 */
package pl.wp.android.openfm.data.search

import app.main.core.shared.data.search.SearchApiService
import app.main.core.shared.data.search.SearchRepository
import app.main.core.shared.domain.mapper.search.SearchResponseToSearchResultMapper
import app.main.core.shared.domain.model.SearchError
import app.main.core.shared.domain.model.SearchResult

import io.reactivex.Single
import io.reactivex.functions.Function

class RemoteSearchRepository(
    private val retrofitSearchApiService: SearchApiService,
    private val searchResponseToSearchResultMapper: SearchResponseToSearchResultMapper
) : SearchRepository {
    override fun search(query: String): Single<SearchResult> {
        return retrofitSearchApiService.search(query)
            .map(searchResponseToSearchResultMapper::map)
            .onErrorReturn(SearchErrorMapper)
    }

    private object SearchErrorMapper : Function<Throwable, SearchError> {
        override fun apply(throwable: Throwable): SearchError {
            return SearchError(throwable)
        }
    }

}
