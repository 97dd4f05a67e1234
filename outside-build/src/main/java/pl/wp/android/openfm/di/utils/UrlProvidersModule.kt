/*
 * Koin module registering one UrlProvider and one UrlProviderFactory, each built without arguments
 * and shared across injections.
 */
package pl.wp.android.openfm.di.utils

import core.app.base.common.utils.url.UrlProvider
import core.app.base.common.utils.url.UrlProviderFactory
import org.koin.dsl.module

val urlProvidersModule = module {
    single<UrlProvider> { UrlProvider() }
    single<UrlProviderFactory> { UrlProviderFactory() }
}
