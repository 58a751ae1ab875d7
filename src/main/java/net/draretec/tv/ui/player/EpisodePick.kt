/*
 * Binds one episode to a pick callback, so invoking it reports that episode to the callback.
 */
package net.draretec.tv.ui.player

import net.draretec.tv.data.api.PlaybackEpisode

internal class EpisodePick(
    private val onPick: (PlaybackEpisode) -> Unit,
    private val episode: PlaybackEpisode,
) : () -> Unit {
    override fun invoke() = onPick(episode)
}
