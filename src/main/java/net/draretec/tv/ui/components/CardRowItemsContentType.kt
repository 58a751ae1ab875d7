/*
 * Maps a lazy-row index to the content type that contentType returns for the element of items at
 * that index.
 */
package net.draretec.tv.ui.components

@Suppress("ComposableLambdaParameterPosition")
class CardRowItemsContentType(
  private val contentType: Function1<Any?, Any?>,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  public override fun invoke(index: Int): Any? = contentType.invoke(items.get(index))
}
