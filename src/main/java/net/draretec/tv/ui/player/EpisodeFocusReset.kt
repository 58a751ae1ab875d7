/*
 * Invoking it sets the shared focus-pending state to false, so no episode row keeps asking for
 * focus.
 */
package net.draretec.tv.ui.player

import androidx.compose.runtime.MutableState

internal class EpisodeFocusReset(
    private val focusPending: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { focusPending.value = false }
}
