/*
 * Binds a fixed index to onSelect, giving a no-argument click callback.
 */
package net.draretec.tv.ui.details

internal class SeasonSelectAction(
    private val onSelect: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {

    override operator fun invoke() = onSelect(index)
}
