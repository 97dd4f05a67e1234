/*
 * Koin module that binds the DialogController interface to DefaultDialogController.
 */
package pl.wp.android.openfm.di.utils

import core.app.base.common.ui.dialog.DefaultDialogController
import core.app.base.common.ui.dialog.DialogController
import org.koin.dsl.module

val dialogModule = module {
    // factory gives every injection its own new instance.
    factory<DialogController> { DefaultDialogController() }
}
