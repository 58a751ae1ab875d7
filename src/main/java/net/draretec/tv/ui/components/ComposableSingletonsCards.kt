package net.draretec.tv.ui.components

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage

public object ComposableSingletonsCards {
  // Draws the image cropped from the top over the whole container; nothing when there is no URL.
  internal val `lambda$-1485839798`: Function3<String?, Composer, Int, Unit> =
      composableLambdaInstance(-1485839798, false) { imageUrl: String?, composer: Composer, changed: Int ->
    var dirty = changed
    // imageUrl is probed only when the caller did not say whether it changed.
    if ((changed and 0b0110) == 0) {
      dirty = dirty or if (composer.changed(imageUrl)) 0b0100 else 0b0010
    }
    // Skips when imageUrl is known unchanged and the composer allows skipping.
    if ((dirty and 0x13) == 18 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-1485839798, dirty, -1, "net.draretec.tv.ui.components.ComposableSingletons\$CardsKt.lambda\$-1485839798.<anonymous> (Cards.kt:182)")
      }
      // Both branches open a replace group, so the single endReplaceGroup below always has a
      // matching start.
      if (imageUrl != null) {
        composer.startReplaceGroup(-720422210)
        AsyncImage(
          imageUrl,
          null,
          Modifier.fillMaxSize(),
          null,
          null,
          Alignment.TopCenter,
          ContentScale.Crop,
          0f,
          null,
          0,
          false,
          composer,
          (dirty and 0xe) or 0x1b01b0,
          0,
          1944,
        )
      } else {
        composer.startReplaceGroup(-728170536)
      }
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  } as Function3<String?, Composer, Int, Unit>
}
