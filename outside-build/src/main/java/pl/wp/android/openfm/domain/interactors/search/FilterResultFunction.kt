/*
 * Wraps a SearchInteractor as a one-argument function from a search result or error to a Single,
 * so filtering can be passed wherever such a function is expected.
 */
package pl.wp.android.openfm.domain.interactors.search

import common.modules.app.radio.domain.interactors.search.FilterResultCallable
import common.modules.app.radio.domain.interactors.search.SearchInteractor
import common.modules.app.radio.domain.model.SearchError
import common.modules.app.radio.domain.model.SearchResult
import common.modules.app.radio.domain.model.SearchResultOrError
import io.reactivex.Single
import kotlin.NoWhenBranchMatchedException
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Reference to [SearchInteractor]'s filterResult: a found result is filtered in a callable,
 * an error is passed on unchanged.
 */
class FilterResultFunction(
        searchInteractor: SearchInteractor
) : (SearchResultOrError) -> Single<out SearchResultOrError>,
        FunctionReferenceImpl(1, searchInteractor, SearchInteractor::class.java, "filterResult", "filterResult(Lpl/wp/android/openfm/domain/model/SearchResultOrError;)Lio/reactivex/Single;", 0) {

    /**
     * Single.fromCallable defers the work, so the result is filtered only when the returned Single
     * is subscribed, on whatever scheduler the subscriber picks.
     */
    override fun invoke(resultOrError: SearchResultOrError): Single<out SearchResultOrError> {
        // The interactor comes back from the receiver bound in the constructor, cast to its real
        // type.
        val searchInteractor = receiver as SearchInteractor
        // Any SearchResultOrError that is neither subtype throws NoWhenBranchMatchedException at
        // once, before any Single is built.
        return when (resultOrError) {
            is SearchResult -> Single.fromCallable(FilterResultCallable(searchInteractor.resultFilter, resultOrError))
            is SearchError -> Single.just(resultOrError)
            else -> throw NoWhenBranchMatchedException()
        }
    }
}
