/*
 * Lets callers pass Epoxy model-building code as a lambda instead of subclassing.
 */
package pl.wp.android.openfm.ui.base.core

import com.airbnb.epoxy.AsyncEpoxyController
import com.airbnb.epoxy.EpoxyController

open class MvRxEpoxyController(
    val buildModelsCallback: EpoxyController.() -> Unit = {}
) : AsyncEpoxyController() {

    override fun buildModels() {
        // Runs the lambda with this controller as its receiver.
        buildModelsCallback()
    }
}
