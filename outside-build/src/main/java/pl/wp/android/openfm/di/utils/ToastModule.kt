/*
 * Koin module registering a singleton ToastNotifier and a singleton ToastPlayerLocalStorage whose
 * notifier Koin injects.
 */
package pl.wp.android.openfm.di.utils

import core.app.base.common.utils.storage.PlayerLocalStorage
import core.app.base.common.utils.storage.toast.ToastPlayerLocalStorage
import core.app.base.common.utils.storage.toast.ToastNotifier
import org.koin.dsl.module

val toastModule = module {
    single<ToastNotifier> { ToastNotifier() }
    // Only the PlayerLocalStorage type is bound, so consumers must request that type, not
    // ToastPlayerLocalStorage.
    single<PlayerLocalStorage> { ToastPlayerLocalStorage(notifier = get()) }
}
