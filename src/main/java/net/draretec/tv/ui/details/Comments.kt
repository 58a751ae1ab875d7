/*
 * Renders user comments for a TV details screen as a fixed-size clickable card that shows a
 * shortened body, and as a dialog that shows the whole body and scrolls with the D-pad. Both use
 * the same private header and body composables, so the name, star rating, age text and trimmed
 * body look alike in each. The dialog keeps its own scroll state and a closing flag, and one key
 * handler on its focusable column reads both. Up and down move the text by a fixed step, select
 * keys close the dialog, and all other keys, Back included, pass through to the dialog's dismiss
 * request.
 */
package net.draretec.tv.ui.details

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import kotlinx.coroutines.launch
import net.draretec.tv.data.api.Comment
import net.draretec.tv.ui.components.focusOnAppear
import net.draretec.tv.ui.theme.EmColors

/**
 * Colour for the earned stars in the header rating; the unearned stars use EmColors.border.
 */
private val Gold = Color(0xFFF5C518)

/** Fixed-size card showing the comment header and the first lines of its body. */
@Composable
fun CommentCard(
    comment: Comment,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The fixed 300 by 140 size keeps every card the same size whatever the body length; on focus
    // the card scales to 1.04 and gets a white border.
    Surface(
        onClick = onClick,
        modifier = modifier.size(width = 300.dp, height = 140.dp),
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(6.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = EmColors.surface,
            contentColor = EmColors.text,
            focusedContainerColor = EmColors.raised,
            focusedContentColor = Color.White,
            pressedContainerColor = EmColors.raised,
            pressedContentColor = Color.White,
        ),
        border = ClickableSurfaceDefaults.border(
            focusedBorder = Border(
                BorderStroke(2.dp, Color.White),
                shape = RoundedCornerShape(6.dp),
            ),
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.04f),
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            CommentHeader(comment)
            // The four-line cap plus the fixed card height cut long bodies off with an ellipsis;
            // the dialog shows the rest.
            CommentBody(comment.body, maxLines = 4)
        }
    }
}

/** The open read-through: 640 wide, height capped at 430. Up and down scroll the
 * text; a full press and release of select or enter closes it. */
@Composable
fun CommentDialog(comment: Comment, onClose: () -> Unit) {
    val scroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    // The scroll step per key press in pixels, for example 192 px at density 2.0.
    val paragraphPx = with(LocalDensity.current) { 96.dp.toPx() }
    // Starts false, so a key release whose press happened before this column had focus is eaten
    // without closing the dialog.
    var closing by remember { mutableStateOf(false) }
    // Turning off the platform default width lets the 640 dp width below take effect;
    // onDismissRequest is where Back ends up, because the key handler passes that key on.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Padding comes last, so the background and border cover the padded area as well.
        Column(
            Modifier
                .width(640.dp)
                .heightIn(max = 430.dp)
                .background(EmColors.surface, RoundedCornerShape(8.dp))
                .border(1.dp, EmColors.border, RoundedCornerShape(8.dp))
                .then(focusOnAppear())
                .onKeyEvent { event ->
                    val down = event.type == KeyEventType.KeyDown
                    // Returning true consumes the event on both press and release, so the handled
                    // keys never reach the dialog; unhandled keys return false and go on.
                    when (event.key) {
                        Key.DirectionDown -> {
                            // Runs in a coroutine because onKeyEvent cannot suspend; the scroll
                            // state keeps its value within 0 to maxValue, so pressing at either
                            // end does nothing.
                            if (down) scope.launch { scroll.animateScrollBy(paragraphPx) }
                            true
                        }
                        Key.DirectionUp -> {
                            if (down) scope.launch { scroll.animateScrollBy(-paragraphPx) }
                            true
                        }
                        Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                            // Only close on a release that follows a press seen here.
                            if (down) {
                                closing = true
                            } else if (closing) {
                                onClose()
                            }
                            // Releases are consumed too, even when they do not close the dialog.
                            true
                        }
                        else -> false
                    }
                }
                .focusable()
                .padding(horizontal = 28.dp, vertical = 22.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            CommentHeader(comment)
            // weight(1f) gives the body only the height left under the 430 dp cap, so the header
            // and the hint stay in view while the body scrolls.
            CommentBody(comment.body, modifier = Modifier.weight(1f).verticalScroll(scroll))
            // maxValue is above 0 only when the body is taller than its space, so the scroll hint
            // appears only for text that overflows.
            Text(
                if (scroll.maxValue > 0) "Up and down to read on  ·  Back to close"
                else "Back to close",
                style = MaterialTheme.typography.labelSmall,
                color = EmColors.dim,
            )
        }
    }
}

@Composable
private fun CommentHeader(comment: Comment) {
    // The age text sits outside the weighted inner row, so it keeps its width; only the name gives
    // up space.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The name takes the leftover width and ends with an ellipsis, so the stars always
            // stay visible.
            Text(
                comment.name,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold,
                color = Color.White,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // The clamp keeps both repeat counts from going negative: a rating of 7 shows five
            // gold stars, -2 shows five grey stars, and a null rating shows no stars.
            comment.rating?.coerceIn(0, 5)?.let { stars ->
                Text(
                    buildAnnotatedString {
                        withStyle(SpanStyle(color = Gold)) { append("★".repeat(stars)) }
                        withStyle(SpanStyle(color = EmColors.border)) {
                            // The grey stars fill out the row to five, so the row width does not
                            // depend on the rating.
                            append("★".repeat(5 - stars))
                        }
                    },
                    style = MaterialTheme.typography.labelMedium,
                    maxLines = 1,
                )
            }
        }
        // If there is no age text, nothing takes its place.
        comment.ago?.let {
            Text(
                it,
                style = MaterialTheme.typography.labelSmall,
                color = EmColors.dim,
                maxLines = 1,
            )
        }
    }
}

/**
 * Trimming drops leading and trailing whitespace, so blank lines do not use up the card's four
 * lines; the default unlimited maxLines lets the dialog show the full text.
 */
@Composable
private fun CommentBody(
    body: String,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
) {
    // TextDirection.Content picks the direction from the text itself.
    Text(
        body.trim(),
        style = MaterialTheme.typography.bodyMedium.copy(textDirection = TextDirection.Content),
        color = EmColors.text,
        modifier = modifier.fillMaxWidth(),
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
    )
}
