/*
 * Fixed opaque ARGB colors for the dark theme, kept in one object so screens use named values
 * instead of literals.
 */
package net.draretec.tv.ui.theme

import androidx.compose.ui.graphics.Color

object EmColors {
    val background = Color(0xFF141414)
    val surface = Color(0xFF1F1F1F)
    val raised = Color(0xFF2F2F2F)
    val border = Color(0xFF404040)
    val text = Color(0xFFE5E5E5)
    val muted = Color(0xFFB3B3B3)
    val dim = Color(0xFF808080)
    val red = Color(0xFFE50914)
    val redPressed = Color(0xFFB20710)
    val green = Color(0xFF46D369)
}
