package net.draretec.tv.ui.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import net.draretec.tv.ui.components.focusOnAppear

// Row content of the quality list: one row per quality; the chosen quality takes focus when it
// appears.
class QualityChoiceRowContent(
    private val items: List<VideoQuality>,
    private val chosen: VideoQuality,
    private val onQuality: (VideoQuality) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val q = items[index]
        // Both the selected mark and focus-on-appear follow same(chosen), so any row that matches
        // is marked and grabs focus when it appears.
        val same = q.same(chosen)
        ChoiceRow(
            q.label,
            null,
            same,
            { onQuality(q) },
            focusOnAppear(same),
        )
    }
}
