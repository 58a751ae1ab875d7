package net.draretec.tv.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Fixed dark palette; every color uses alpha FF, so all are fully opaque.
 */
object EmColors {
    val Background = Color(0xFF141414)
    val Surface = Color(0xFF1F1F1F)
    val Raised = Color(0xFF2F2F2F)
    val Border = Color(0xFF404040)
    val Text = Color(0xFFE5E5E5)
    val Muted = Color(0xFFB3B3B3)
    val Dim = Color(0xFF808080)
    val Red = Color(0xFFE50914)
    val RedPressed = Color(0xFFB20710)
    val Green = Color(0xFF46D369)
}
