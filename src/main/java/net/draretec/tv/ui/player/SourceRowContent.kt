package net.draretec.tv.ui.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import net.draretec.tv.data.api.Source

// Row content of the source list: the non-blank parts of label, quality and audio joined by
// "  ·  "; the current source is marked selected.
class SourceRowContent(
    private val items: List<Source>,
    private val sourceIndex: Int,
    private val onSource: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val source = items[index]
        // Nulls are dropped, then blank parts, e.g. "HD", "", "AAC" gives "HD  ·  AAC". A
        // sourceIndex out of range selects no row.
        ChoiceRow(
            listOfNotNull(source.label, source.quality, source.audio)
                .filter { it.isNotBlank() }
                .joinToString("  ·  "),
            null,
            index == sourceIndex,
            { onSource(index) },
        )
    }
}
