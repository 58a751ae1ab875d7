/*
 * Shared dp constants for layout spacing, the navigation height and a 120 by 180 poster.
 */
package net.draretec.tv.ui.theme

import androidx.compose.ui.unit.dp

object EmSizes {
    val side = 48.dp
    val bottom = 27.dp
    val navHeight = 64.dp
    val posterWidth = 120.dp
    val posterHeight = 180.dp
}
