package net.draretec.tv.ui.player

import androidx.compose.runtime.MutableState

// Picking a season chip drops any pending episode focus and shows that season.
internal class EpisodesSeasonClick(
    private val number: Int?,
    private val focusPending: MutableState<Boolean>,
    private val season: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        // Clearing pending focus keeps the new season's first row from taking focus from the chip.
        focusPending.value = false
        season.value = number
    }
}
