/*
 * Turns a grid index into the key that key returns for the matching element of items.
 */
package net.draretec.tv.ui.components

@Suppress("ComposableLambdaParameterPosition")
class PosterGridItemsKey(
  private val key: Function1<Any?, Any>,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  public override fun invoke(index: Int): Any = key.invoke(items.get(index))
}
