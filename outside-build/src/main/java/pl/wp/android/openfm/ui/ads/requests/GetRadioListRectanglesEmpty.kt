/*
 * Supplies an empty list of radio list rectangles on every call.
 */
package pl.wp.android.openfm.ui.ads.requests

import shared.app.main.feature.ui.ads.requests.RadioListRectangle

object GetRadioListRectanglesEmpty : (() -> List<RadioListRectangle>) {

    override fun invoke() = emptyList<RadioListRectangle>()
}
