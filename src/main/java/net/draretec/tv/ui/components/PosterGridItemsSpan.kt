/*
 * Maps a grid index to the span chosen by span for the element of items at that index.
 */
package net.draretec.tv.ui.components

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

@Suppress("ComposableLambdaParameterPosition")
class PosterGridItemsSpan(
  private val span: Function2<LazyGridItemSpanScope, Any?, GridItemSpan?>,
  private val items: List<Any?>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
  /**
   * The !! throws NullPointerException if span returns null, because the result type is a non-null
   * GridItemSpan.
   */
  public override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
      span.invoke(scope, items.get(index))!!
}
