package app.systembar

import android.view.View
import android.view.Window
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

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
        statusBarIsDark: Boolean,
        navigationBarIsDark: Boolean,
    ) {
        // Turning off decor fitting lets content draw behind the bars, so their colors show over
        // it.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = statusBarStyle.colorFor(statusBarIsDark)
        // Both bars pick their color from whether that bar is dark.
        window.navigationBarColor = navigationBarStyle.colorFor(navigationBarIsDark)
        val lightBars = WindowInsetsControllerCompat(window, view)
        lightBars.isAppearanceLightStatusBars = !statusBarIsDark
        // Each bar gets the light appearance, with dark icons, only when it is not dark.
        lightBars.isAppearanceLightNavigationBars = !navigationBarIsDark
    }
}
