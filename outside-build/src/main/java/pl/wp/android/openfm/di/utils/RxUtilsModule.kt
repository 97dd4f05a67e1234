/*
 * Koin module providing one PlayerConnectivityChecker; its appConfigProvider must come from
 * another loaded module.
 */
package pl.wp.android.openfm.di.utils

import core.app.base.common.utils.connectivity.PlayerConnectivityChecker
import org.koin.dsl.module

val rxUtilsModule = module {
    single {
        PlayerConnectivityChecker(appConfigProvider = get())
    }
}
