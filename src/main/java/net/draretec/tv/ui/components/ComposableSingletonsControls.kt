/*
 * Holds one shared composable lambda for row content that draws nothing. When the change flags
 * allow skipping and the composer is skipping, it jumps to the end of its group. Otherwise it only
 * opens and closes a trace section while tracing is active.
 */
package net.draretec.tv.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

public object ComposableSingletonsControls {
  // Empty row content.
  internal val EmptyRowContent: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(956917275, false) { _: RowScope, composer: Composer, changed: Int ->
    if ((changed and 0x11) == 16 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      // Both trace calls are guarded by isTraceInProgress, so nothing is recorded when no trace
      // runs.
      if (isTraceInProgress()) {
        traceEventStart(956917275, changed, -1, "net.draretec.tv.ui.components.ComposableSingletons\$ControlsKt.lambda\$956917275.<anonymous> (Controls.kt:202)")
      }
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  } as Function3<RowScope, Composer, Int, Unit>
}
