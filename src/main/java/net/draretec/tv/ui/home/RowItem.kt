package net.draretec.tv.ui.home

import net.draretec.tv.data.api.TitleCard

/**
 * A card on a home row.
 *
 * @property progress how much has been watched of this item, or null.
 * @property note a short note drawn with the card, or null.
 */
internal data class RowItem(
    val card: TitleCard,
    val progress: Int? = null,
    val note: String? = null,
)
