/*
 * Koin module providing one shared Gson instance with default settings.
 */
package pl.wp.android.openfm.di.utils

import com.google.gson.Gson
import org.koin.dsl.module

val gsonModule = module {
    single {
        Gson()
    }
}
