package net.draretec.tv.ui.player

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer

// Column content of the quality panel.
internal class QualityRowContent(
    private val quality: VideoQuality?,
    private val index: Int,
    private val onSource: (Int) -> Unit,
    private val qualities: List<VideoQuality?>,
    private val sources: List<Any?>,
    private val sourceIndex: Int,
    private val onQuality: (VideoQuality?) -> Unit,
) : (ColumnScope, Composer, Int) -> Unit {
    /**
     * Passes every captured value, plus the scope, composer and change flags, to qualityColumn
     * unchanged, so the argument order must match it.
     */
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) = qualityColumn(quality, index, onSource, qualities, sources, sourceIndex, onQuality, scope, composer, changed)
}
