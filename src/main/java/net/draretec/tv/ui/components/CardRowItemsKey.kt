/*
 * Turns a row index into the key that key computes for the element of items at that position.
 */
package net.draretec.tv.ui.components

@Suppress("ComposableLambdaParameterPosition")
class CardRowItemsKey(
  private val key: Function1<Any?, Any>,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  public override fun invoke(index: Int): Any? = key.invoke(items.get(index))
}
