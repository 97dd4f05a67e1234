package app.core

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalView

/**
 * Host theme: applies the OpenFM color scheme through [MaterialTheme].
 * Light and dark mode currently share the same scheme.
 */
@Composable
fun OpenFMTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Both branches build the same scheme, so darkTheme has no visible effect; a separate dark
    // scheme would go in the first branch.
    val colors =
        if (darkTheme) {
            openFmColorScheme()
        } else {
            openFmColorScheme()
        }
    val view = LocalView.current
    if (!view.isInEditMode) {
        SideEffect { }
    }
    // Every composable inside content reads these colors from MaterialTheme.colorScheme.
    MaterialTheme(
        colorScheme = colors,
        content = content,
    )
}
