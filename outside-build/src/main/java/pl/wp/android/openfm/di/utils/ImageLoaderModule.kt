/*
 * Koin module registering a singleton BaseImageLoader and a singleton CoverImageDownloader,
 * implemented by WrappingImageLoader, whose imageLoader comes from Koin.
 */
package pl.wp.android.openfm.di.utils

import core.app.base.common.utils.image.CoverImageDownloader
import core.app.base.common.utils.image.loader.WrappingImageLoader
import core.app.base.common.utils.image.loader.BaseImageLoader
import org.koin.dsl.module

val imageLoaderModule = module {
    single<BaseImageLoader> { BaseImageLoader() }
    // Being a singleton, one wrapper is shared by every CoverImageDownloader consumer.
    single<CoverImageDownloader> { WrappingImageLoader(imageLoader = get()) }
}
