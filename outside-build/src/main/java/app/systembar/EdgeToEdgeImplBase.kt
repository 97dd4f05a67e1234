package app.systembar

import android.view.View
import android.view.Window
import app.view.parents.LightBarsController
import app.view.parents.WindowDecorHelper

/**
 * Base edge-to-edge setup: colors both system bars from their styles and sets the light
 * appearance of both bars.
 */
open class EdgeToEdgeImplBase : EdgeToEdgeImpl() {

    override fun setBarStyles(
        statusBarStyle: SystemBarStyle,
        navigationBarStyle: SystemBarStyle,
        window: Window,
        view: View,
        statusBarDarkContentEnabled: Boolean,
        navigationBarDarkContentEnabled: Boolean,
    ) {
        // Turning off decor fitting lets content draw behind the bars, so their colors show over
        // it.
        WindowDecorHelper.setDecorFitsSystemWindows(window, false)
        window.setStatusBarColor(statusBarStyle.colorFor(statusBarDarkContentEnabled))
        // Both bars pick their color from their own dark-content flag.
        window.setNavigationBarColor(navigationBarStyle.colorFor(navigationBarDarkContentEnabled))
        val lightBars = LightBarsController(window, view)
        lightBars.setLightStatusBars(!statusBarDarkContentEnabled)
        // Each light-bars flag is the inverse of its bar's dark-content flag.
        lightBars.setLightNavigationBars(!navigationBarDarkContentEnabled)
    }
}
