// Stand-in for androidx.tv:tv-material (androidx.tv.material3), which isn't served here.
package androidx.tv.material3

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import androidx.compose.material3.MaterialTheme as M3Theme

typealias ColorScheme = androidx.compose.material3.ColorScheme

typealias Typography = androidx.compose.material3.Typography

/** material3's dark scheme with the given colours; the rest keep material3's defaults. */
fun darkColorScheme(
    primary: Color,
    onPrimary: Color,
    background: Color,
    onBackground: Color,
    surface: Color,
    onSurface: Color,
): ColorScheme = androidx.compose.material3.darkColorScheme(
    primary = primary,
    onPrimary = onPrimary,
    background = background,
    onBackground = onBackground,
    surface = surface,
    onSurface = onSurface,
)

/** material3's theme, which also provides [LocalContentColor] as the scheme's onBackground. */
@Composable
fun MaterialTheme(
    colorScheme: ColorScheme = MaterialTheme.colorScheme,
    typography: Typography = MaterialTheme.typography,
    content: @Composable () -> Unit,
) {
    M3Theme(colorScheme = colorScheme, typography = typography) {
        CompositionLocalProvider(LocalContentColor provides colorScheme.onBackground, content = content)
    }
}

object MaterialTheme {
    val colorScheme: ColorScheme
        @Composable @ReadOnlyComposable get() = M3Theme.colorScheme

    val typography: Typography
        @Composable @ReadOnlyComposable get() = M3Theme.typography
}
