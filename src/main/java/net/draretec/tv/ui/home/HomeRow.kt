package net.draretec.tv.ui.home

/** One titled, horizontal row of cards. */
internal data class HomeRow(
    val id: String,
    val title: String,
    val items: List<RowItem>,
)
