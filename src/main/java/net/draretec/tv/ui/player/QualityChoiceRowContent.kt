package net.draretec.tv.ui.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import net.draretec.tv.ui.components.focusOnAppear

// 画质列表的行内容：每个画质一行，当前选中的画质出现时自动取得焦点。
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
