/*
 * Key function that returns null for every item passed to it.
 */
package net.draretec.tv.ui.components

@Suppress("ComposableLambdaParameterPosition")
public object CardRowItemsKeyDefault : Function1<Any?, Void?> {
  override fun invoke(item: Any?): Void? = null
}
