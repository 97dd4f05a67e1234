/*
 * Fetches categories with their stations from the remote API and maps the response into domain
 * categories.
 */
package pl.wp.android.openfm.data.remote

import app.radio.core.common.data.CategoryRepository
import app.radio.core.common.data.remote.RemoteStationApi
import app.radio.core.common.domain.mapper.category.CategoryRemoteMapper
import app.radio.core.common.domain.model.Category
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Function
import java.io.IOException
import pl.wp.android.openfm.data.response.CategoryResponse
import pl.wp.android.openfm.utils.exceptions.NoInternetException

/**
 * @see [CategoryRepository]
 */
class RetrofitCategoryWithStationsRemoteRepository(
    private val retrofitCategoryApiService: RemoteStationApi,
    private val categoryResponseToCategoryMapper: CategoryRemoteMapper,
) : CategoryRepository {

    /**
     * The error mapper sits before map, so only failures from getCategories are translated, and an
     * exception thrown by the mapper passes on unchanged. For example, a SocketTimeoutException is
     * an IOException and becomes a NoInternetException wrapping it.
     */
    override fun getCategoriesWithStations(): Single<List<Category>> =
        retrofitCategoryApiService.getCategories()
            .onErrorResumeNext(NoInternetErrorMapper)
            .map(categoryResponseToCategoryMapper::map)

    // I/O failures become NoInternetException, any other error is passed on unchanged
    private object NoInternetErrorMapper : Function<Throwable, SingleSource<CategoryResponse>> {
        // Returns an error Single rather than throwing, so the chain still ends in onError with
        // the chosen exception.
        override fun apply(throwable: Throwable): SingleSource<CategoryResponse> {
            val error = if (throwable is IOException) NoInternetException(throwable) else throwable
            return Single.error(error)
        }
    }
}
