/*
 * Binds one quality, possibly null, to the callback and reports it when invoked.
 */
package net.draretec.tv.ui.player

internal class QualityPick(
    private val onQuality: (VideoQuality?) -> Unit,
    private val quality: VideoQuality?,
) : () -> Unit {
    override fun invoke() { onQuality(quality) }
}
