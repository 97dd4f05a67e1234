package app.systembar

import android.view.View
import android.view.Window
import app.view.parents.LightBarsController
import app.view.parents.WindowDecorHelper

/**
 * Edge-to-edge setup that gives the navigation bar its style's default color and only
 * adjusts the light appearance of the status bar.
 */
class EdgeToEdgeImplApi30 : EdgeToEdgeImpl() {

    override fun setBarStyles(
        statusBarStyle: SystemBarStyle,
        navigationBarStyle: SystemBarStyle,
        window: Window,
        view: View,
        statusBarDarkContentEnabled: Boolean,
        navigationBarDarkContentEnabled: Boolean,
    ) {
        // Turning off decor fitting lets content draw behind both bars, so the colors set below
        // show over it.
        WindowDecorHelper.setDecorFitsSystemWindows(window, false)
        window.setStatusBarColor(statusBarStyle.colorFor(statusBarDarkContentEnabled))
        // The navigation bar color does not depend on the dark-content flag.
        window.setNavigationBarColor(navigationBarStyle.defaultColor())
        val lightBars = LightBarsController(window, view)
        // The light-bars flag is always the inverse of the dark-content flag.
        lightBars.setLightStatusBars(!statusBarDarkContentEnabled)
    }
}
