package net.draretec.tv.ui.components

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

/**
 * Fires the load-more callback when the collected index comes within two rows of the end of the cards.
 */
internal class PosterGridNearEndCollector(
  private val count: Int,
  private val columns: Int,
  private val nearEnd: State<() -> Unit>,
) : FlowCollector<Int> {
  override suspend fun emit(value: Int) {
    // With 40 cards and 5 columns, index 30 onward fires; every qualifying emission fires again,
    // and an empty grid never fires.
    if (count > 0 && value >= count - columns * 2) {
      nearEnd.value.invoke()
    }
  }
}
