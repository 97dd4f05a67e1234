package app.systembar

import android.view.View
import android.view.Window
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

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
        statusBarIsDark: Boolean,
        navigationBarIsDark: Boolean,
    ) {
        // Turning off decor fitting lets content draw behind both bars, so the colors set below
        // show over it.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = statusBarStyle.colorFor(statusBarIsDark)
        // The navigation bar color does not depend on whether the bar is dark.
        window.navigationBarColor = navigationBarStyle.defaultColor()
        val lightBars = WindowInsetsControllerCompat(window, view)
        // A bar gets the light appearance, with dark icons, only when it is not dark.
        lightBars.isAppearanceLightStatusBars = !statusBarIsDark
    }
}
