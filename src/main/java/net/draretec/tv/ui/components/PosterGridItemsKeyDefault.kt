/*
 * Key function for grid items that yields null for every item.
 */
package net.draretec.tv.ui.components

@Suppress("ComposableLambdaParameterPosition")
public object PosterGridItemsKeyDefault : Function1<Any?, Void?> {
  override fun invoke(item: Any?): Void? = null
}
