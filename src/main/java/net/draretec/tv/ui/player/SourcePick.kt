/*
 * Binds a source index to the callback and reports it when invoked.
 */
package net.draretec.tv.ui.player

internal class SourcePick(
    private val onSource: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() { onSource(index) }
}
