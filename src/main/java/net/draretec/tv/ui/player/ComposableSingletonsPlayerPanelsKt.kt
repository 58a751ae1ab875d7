/*
 * Holds two fixed row contents for lazy lists in the player's panels: a dim note for a
 * single-quality video and a bold heading for server choices.
 */
package net.draretec.tv.ui.player

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import net.draretec.tv.ui.theme.EmColors

/**
 * Each row is a lambda stored once in this object, so every caller shares the same instance.
 * Recompositions then reuse it rather than creating a new lambda each time.
 */
internal object ComposableSingletonsPlayerPanelsKt {

    /** Note shown in the quality list when only one quality exists. */
    val OneQualityNote: @Composable LazyItemScope.() -> Unit = {
        Text(
            "This video comes in one quality.",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            color = EmColors.dim,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    /** Heading above the server choices. */
    val ServerHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Server",
            modifier = Modifier.padding(start = 12.dp, top = 14.dp, bottom = 2.dp),
            color = Color.White,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}
