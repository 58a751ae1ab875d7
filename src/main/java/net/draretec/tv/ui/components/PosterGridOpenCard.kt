/*
 * Binds one TitleCard to onOpen, so calling this no-argument handler opens that card.
 */
package net.draretec.tv.ui.components

import net.draretec.tv.data.api.TitleCard

@Suppress("ComposableLambdaParameterPosition")
internal class PosterGridOpenCard(
  private val onOpen: (TitleCard) -> Unit,
  private val card: TitleCard,
) : () -> Unit {
  override fun invoke() {
    onOpen(card)
  }
}
