/*
 * Gives everything drawn inside it one theme. The dark scheme maps EmColors onto TV Material's
 * colour roles, and a full-size box paints the backdrop beneath the content.
 */
package net.draretec.tv.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.darkColorScheme

/** The app's dark [EmColors] palette, with the background filling the screen behind [content]. */
@Composable
fun DrareTecTheme(content: @Composable () -> Unit) {
    // Text on the red primary is fixed to white, while text on the background and on surfaces both
    // use EmColors.text.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = EmColors.red,
            onPrimary = Color.White,
            background = EmColors.background,
            onBackground = EmColors.text,
            surface = EmColors.surface,
            onSurface = EmColors.text,
        ),
    ) {
        // The box paints the background itself, so areas the content leaves empty still show the
        // theme colour.
        Box(Modifier.fillMaxSize().background(EmColors.background)) { content() }
    }
}
