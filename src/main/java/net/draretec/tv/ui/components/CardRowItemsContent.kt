/*
 * Renders one entry of a lazy card row. It records in the change flags whether scope and index
 * differ from the last pass. If either changed or the composer cannot skip, it looks up the
 * element of items at index and hands it to card inside its own replace group. Otherwise it skips
 * the body.
 */
package net.draretec.tv.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

@Suppress("ComposableLambdaParameterPosition")
class CardRowItemsContent(
  private val items: List<Any?>,
  private val card: Function3<Any?, Composer, Int, Unit>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  public override fun invoke(
    scope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int,
  ) {
    sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
    var changed: Int = changed
    // The scope slot is filled only when the caller left it unset: 0b0100 if the composer sees a
    // new scope, 0b0010 if it is the same.
    if ((changed and 0b0110) == 0) {
      changed = changed or if (composer.changed(scope)) 0b0100 else 0b0010
    }
    if ((changed and 0b00110000) == 0) {
      changed = changed or if (composer.changed(index)) 0b00100000 else 0b00010000
    }
    // When the masked flags match the unchanged pattern and the composer is skipping,
    // skipToGroupEnd keeps the previous output.
    if (changed and 0x93 != 146 || !composer.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(-632812321, changed, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
      }
      // An index outside items throws IndexOutOfBoundsException.
      val item = items.get(index)
      composer.startReplaceGroup(-2043169734)
      card(item, composer, 0)
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}
