package net.draretec.tv.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Poster height is 1.5 times its width (120 × 180 dp, a 2:3 ratio).
 */
object EmSizes {
    val Side = 48.dp
    val Bottom = 27.dp
    val NavHeight = 64.dp
    val PosterWidth = 120.dp
    val PosterHeight = 180.dp
}
