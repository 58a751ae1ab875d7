package net.draretec.tv.ui.components

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalDensity
import kotlinx.coroutines.delay

/**
 * With a 100 ms step, 20 tries give about two seconds to settle focus, and 4 held checks mean
 * roughly 400 ms of stable focus.
 */
private const val FOCUS_TRIES = 20
private const val FOCUS_HELD = 4
private const val FOCUS_STEP_MS = 100L

/**
 * Auto-focus on appear.
 *
 * Returns a modifier that requests focus for the element once it is
 * composed, retrying until focus is held for several consecutive checks,
 * then calls [done]. Returns a plain Modifier when [enabled] is false.
 */
@Composable
fun focusOnAppear(enabled: Boolean = true, done: () -> Unit = {}): Modifier {
    if (!enabled) return Modifier
    val requester = remember { FocusRequester() }
    // Keep the callback current without restarting the focus-verifying effect.
    val doneState by rememberUpdatedState(done)
    val focused = remember { mutableStateOf(false) }
    LaunchedEffect(requester) {
        // Re-request focus until it is STILL held (not merely granted);
        // stop early once it has been held for FOCUS_HELD checks in a row.
        var held = 0
        // If focus is never held for 4 checks in a row, the loop ends after 20 tries and done is
        // never called.
        repeat(FOCUS_TRIES) {
            if (focused.value) {
                held++
                if (held >= FOCUS_HELD) { doneState(); return@LaunchedEffect }
            } else {
                held = 0
                // requestFocus can throw before the requester is attached to a node, so the
                // failure is swallowed and the request is retried on the next step.
                runCatching { requester.requestFocus() }
            }
            delay(FOCUS_STEP_MS)
        }
    }
    // hasFocus is also true when a child holds focus, so focus moving into a descendant still
    // counts as held.
    return Modifier
        .focusRequester(requester)
        .onFocusChanged { focused.value = it.hasFocus }
}

/**
 * Keep a horizontal row's FOCUS CHAIN inside the row.
 *
 * Marks the modifier as a focus group and cancels HORIZONTAL exits
 * (Left/Right) from the group, so DPAD-Left/Right only moves between the
 * group's own children. Other exits keep the default focus search.
 */
fun Modifier.keepHorizontalFocus(): Modifier = this
    .focusProperties {
        // Cancel ends the search so focus stays put, while Default lets the normal search run.
        exit = { direction ->
            if (direction == FocusDirection.Left || direction == FocusDirection.Right) FocusRequester.Cancel
            else FocusRequester.Default
        }
    }
    .focusGroup()

/**
 * Pin focused items to a leading offset.
 *
 * Provides a custom BringIntoViewSpec to [content] whose
 * calculateScrollDistance scrolls the focused item so that its start sits
 * [leading] from the start of the container.
 */
@Composable
fun PinFocused(
    leading: androidx.compose.ui.unit.Dp,
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    val leadingPx = with(density) { leading.toPx() }
    // The spec is rebuilt when density changes leadingPx.
    val spec = remember(leadingPx) {
        object : BringIntoViewSpec {
            /**
             * With offset 300 and leadingPx 48, this scrolls 252. An offset below leadingPx gives
             * a negative distance, which scrolls back.
             */
            override fun calculateScrollDistance(
                offset: Float,
                size: Float,
                containerSize: Float,
            ): Float {
                // size and containerSize are ignored: the item's start is
                // always aligned to the leading offset.
                return offset - leadingPx
            }
        }
    }
    CompositionLocalProvider(LocalBringIntoViewSpec provides spec, content = content)
}
