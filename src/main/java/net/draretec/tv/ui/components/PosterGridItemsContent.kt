package net.draretec.tv.ui.components

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import net.draretec.tv.data.api.TitleCard

@Suppress("ComposableLambdaParameterPosition")
class PosterGridItemsContent(
  private val items: List<Any?>,
  private val onOpen: (TitleCard) -> Unit,
  private val restoreKey: String?,
  private val onRestored: () -> Unit,
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
  public override fun invoke(
    scope: LazyGridItemScope,
    index: Int,
    composer: Composer,
    changed: Int,
  ) {
    sourceInformation(composer, "C464@19670L22:LazyGridDsl.kt#7791vq")
    var changed: Int = changed
    if ((changed and 0b0110) == 0) {
      changed = changed or if (composer.changed(scope)) 0b0100 else 0b0010
    }
    if ((changed and 0b00110000) == 0) {
      changed = changed or if (composer.changed(index)) 0b00100000 else 0b00010000
    }
    if (changed and 0x93 != 146 || !composer.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(699646206, changed, -1, "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:464)")
      }
      // Every item must be a TitleCard; any other type throws ClassCastException.
      val card = items.get(index) as TitleCard
      composer.startReplaceGroup(1904798385)
      // The click handler is rebuilt when the callback or the card changes, so a reused slot never
      // opens an earlier card.
      val invalid =
          (composer.changed(onOpen) or composer.changedInstance(card))
      var onClick = composer.rememberedValue()
      // Empty means nothing has been remembered yet, as on first composition.
      if (invalid || onClick === Composer.Companion.Empty) {
        onClick = PosterGridOpenCard(onOpen = onOpen, card = card)
        composer.updateRememberedValue(onClick)
      }
      // Posters fill the column width at a 2:3 width-to-height ratio.
      PosterCard(
        card,
        onClick as () -> Unit,
        Modifier.fillMaxWidth().aspectRatio(2f / 3f)
            .then(other =
          focusOnAppear(
            card.slug == restoreKey,
            onRestored,
            composer,
            0,
            0,
          )
        ),
        null,
        null,
        composer,
        0,
        24,
      )
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}
