package app.systembar

import android.view.Window
import android.view.WindowManager

/**
 * Same as [EdgeToEdgeImplBase], but also lets the window draw into the display cutout
 * along the short edges.
 */
open class EdgeToEdgeImplApi28 : EdgeToEdgeImplBase() {

    override fun enableShortEdges(window: Window) {
        // Short-edges mode lets content extend into the cutout in both portrait and landscape.
        window.attributes.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    }
}
