package pl.wp.android.openfm.ui.base.core

import com.airbnb.epoxy.AsyncEpoxyController

import m.a.a.n_2

open class MvRxEpoxyController(
    val buildModelsCallback: n_2.() -> Unit = {}
) : AsyncEpoxyController() {

    override fun buildModels() {
        // Invokes the callback with this controller as receiver; the default builds nothing.
        buildModelsCallback()
    }
}
