/*
 * Registers the search feature's dependencies with Koin, running from the Retrofit-built API
 * service through the mappers and the repository up to the interactor, use case and view model.
 * Definitions are resolved only when first requested, so a definition may refer to one declared
 * below it. Stateless collaborators are singles, while the state holder, interactor, use case and
 * view model are factories that yield a new instance on every resolution.
 */
package pl.wp.android.openfm.di

import app.core.common.base.data.search.SearchApiService
import app.core.common.base.data.search.SearchRepository
import app.core.common.base.feature.logic.search.SearchInteractor
import app.core.common.base.feature.logic.search.SearchStateHolder
import app.core.common.base.feature.logic.search.SearchStateUseCase
import app.core.common.base.feature.mapping.search.SearchConfigProvider
import app.core.common.base.feature.mapping.search.SearchConfigProviderImpl
import app.core.common.base.feature.mapping.search.SearchEndpointProvider
import app.core.common.base.feature.mapping.search.SearchEndpointProviderImpl
import app.core.common.base.feature.mapping.search.SearchParamsBuilder
import app.core.common.base.feature.mapping.search.SearchParamsBuilderImpl
import app.core.common.base.feature.mapping.search.SearchRequestFactory
import app.core.common.base.feature.mapping.search.SearchRequestFactoryImpl
import app.core.common.base.feature.mapping.search.SearchResponseMapper
import app.core.common.base.feature.mapping.search.SearchResponseMapperImpl
import app.core.common.base.feature.mapping.search.SearchResultMapper
import app.core.common.base.feature.mapping.search.SearchResultMapperImpl
import app.core.common.base.feature.mapping.search.SearchUrlBuilder
import app.core.common.base.feature.mapping.search.SearchUrlBuilderImpl
import app.core.common.base.infra.url.UrlProvider
import app.core.common.base.infra.url.UrlProviderFactory
import org.koin.dsl.module
import pl.wp.android.openfm.data.search.RemoteSearchRepository
import pl.wp.android.openfm.ui.search.SearchState
import pl.wp.android.openfm.ui.search.SearchViewModel
import retrofit2.Retrofit

val searchModule = module {

    // The SearchState has to be supplied by the caller as a Koin parameter, and each request
    // builds a new view model.
    factory { (state: SearchState) -> SearchViewModel(state, get<SearchInteractor>(), get<SearchStateUseCase>()) }

    // Retrofit generates the service implementation, and the single keeps that one instance for
    // the whole module.
    single { get<Retrofit>().create(SearchApiService::class.java) }

    single<SearchResultMapper> { SearchResultMapperImpl(get<UrlProviderFactory>()) }
    // The SearchRequestFactory it needs is declared on the next line, which works because the
    // lookup happens only at creation time.
    single<SearchEndpointProvider> { SearchEndpointProviderImpl(get<SearchRequestFactory>(), get<UrlProvider>()) }
    single<SearchRequestFactory> { SearchRequestFactoryImpl() }
    single<SearchConfigProvider> { SearchConfigProviderImpl(get<UrlProviderFactory>()) }
    single<SearchUrlBuilder> { SearchUrlBuilderImpl(get<SearchRequestFactory>(), get<UrlProvider>()) }
    single<SearchParamsBuilder> { SearchParamsBuilderImpl(get<SearchEndpointProvider>()) }
    // The response mapper is assembled from four singletons, so it shares their instances with
    // every other consumer.
    single<SearchResponseMapper> { SearchResponseMapperImpl(get<SearchUrlBuilder>(), get<SearchResultMapper>(), get<SearchParamsBuilder>(), get<SearchConfigProvider>()) }

    // Callers ask for the SearchRepository interface and receive the remote implementation.
    single<SearchRepository> { RemoteSearchRepository(get<SearchApiService>(), get<SearchResponseMapper>()) }

    // A factory gives each resolving interactor its own, separate state holder.
    factory { SearchStateHolder() }

    factory { SearchInteractor(get<SearchRepository>(), get<SearchStateHolder>()) }
    // Each use case resolves a separate interactor of its own.
    factory { SearchStateUseCase(get<SearchInteractor>()) }
}
