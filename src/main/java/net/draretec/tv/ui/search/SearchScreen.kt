/*
 * Builds the TV search screen: an on-screen keyboard on the left and a results pane on the right.
 * The view model is created from the container's api and its state is collected with lifecycle
 * awareness, so each state change recomposes both panes. Keys send single-character strings to
 * model.type, and the delete and clear keys call backspace and clear. The right pane shows exactly
 * one thing chosen from that state: the poster grid, a spinner, an error, a no-match note or the
 * opening prompt.
 */
package net.draretec.tv.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import net.draretec.tv.LocalContainer
import net.draretec.tv.ui.components.KeyButton
import net.draretec.tv.ui.components.MessageBox
import net.draretec.tv.ui.components.PosterGrid
import net.draretec.tv.ui.components.Spinner
import net.draretec.tv.ui.theme.EmColors
import net.draretec.tv.ui.theme.EmSizes

/**
 * Thirty-six characters; chunked by KEYS_PER_ROW, they make six rows of six keys.
 */
private const val KEYS = "abcdefghijklmnopqrstuvwxyz1234567890"
private const val KEYS_PER_ROW = 6
/**
 * Only this many trailing characters of the query are drawn above the keys.
 */
private const val VISIBLE_QUERY = 18

private val KeySize = 40.dp
private val KeyGap = 4.dp
/**
 * With 40dp keys and 4dp gaps, 6 × 40 + 5 × 4 = 260dp, so each letter row fills the keyboard
 * column exactly.
 */
private val KeyboardWidth = KeySize * KEYS_PER_ROW + KeyGap * (KEYS_PER_ROW - 1)

@Composable
fun SearchScreen(
    restoreSlug: String?,
    onRestored: () -> Unit,
    onOpen: (String, String) -> Unit,
) {
    val container = LocalContainer.current
    // The initializer runs only when the current ViewModelStoreOwner has no SearchViewModel yet,
    // so the query and results survive recomposition.
    val model: SearchViewModel = viewModel { SearchViewModel(container.api) }
    val state by model.state.collectAsStateWithLifecycle()

    // Keyboard on the left, results on the right.
    Row(
        Modifier
            .fillMaxSize()
            .padding(
                start = EmSizes.side,
                end = 0.dp,
                top = EmSizes.navHeight + 12.dp,
                bottom = 0.dp,
            )
    ) {
        Keyboard(
            text = state.query,
            onKey = model::type,
            onDelete = model::backspace,
            onClear = model::clear,
        )
        Box(Modifier.fillMaxSize().padding(start = 28.dp)) {
            // The branches are checked in order. Non-empty results win over the loading and error
            // flags, so the grid stays up whenever results exist.
            when {
                state.results.isNotEmpty() -> PosterGrid(
                    items = state.results,
                    onOpen = { onOpen(it.slug, it.slug) },
                    columns = 4,
                    contentPadding = PaddingValues(
                        start = 8.dp,
                        top = 8.dp,
                        end = EmSizes.side,
                        bottom = EmSizes.bottom,
                    ),
                    restoreKey = restoreSlug,
                    onRestored = onRestored,
                )

                state.loading -> Spinner(Modifier.align(Alignment.Center))
                state.error != null -> MessageBox(
                    title = "Search didn't work",
                    body = state.error,
                )

                // Reached only with no results, not loading and no error. A non-null searched
                // means a search finished empty, and its text is quoted in the title.
                state.searched != null -> MessageBox(
                    title = "No matches for \"${state.searched}\"",
                    body = "Try the name of a movie, a series, an actor or a director.",
                )

                else -> MessageBox(
                    title = "Search DrareTec",
                    body = "Type the name of a movie, a series, an actor or a director.",
                )
            }
        }
    }
}

/** A keyboard: the query on top, function keys, then a-z and 0-9. */
@Composable
private fun Keyboard(
    text: String,
    onKey: (String) -> Unit,
    onDelete: () -> Unit,
    onClear: () -> Unit,
) {
    Column(
        Modifier.width(KeyboardWidth).fillMaxHeight(),
        verticalArrangement = Arrangement.spacedBy(KeyGap),
    ) {
        // Only the tail of the query is shown, on one line; spaces are
        // shown as non-breaking spaces.
        val shown = if (text.isEmpty()) "Search" else text.takeLast(VISIBLE_QUERY).replace(' ', '\u00A0')
        Column(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
            Text(
                text = shown,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = if (text.isEmpty()) EmColors.dim else Color.White,
                maxLines = 1,
                overflow = TextOverflow.Clip,
                modifier = Modifier.padding(bottom = 6.dp),
            )
            // Underline of the query field, red once something is typed.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(2.dp)
                    .background(if (text.isEmpty()) EmColors.border else EmColors.red)
            )
        }
        // The three weighted keys split the 260dp width less two 4dp gaps, so each is 84dp wide
        // and KeySize tall.
        Row(horizontalArrangement = Arrangement.spacedBy(KeyGap)) {
            KeyButton(
                "space",
                onClick = { onKey(" ") },
                modifier = Modifier.weight(1f).height(KeySize)
            )
            KeyButton(
                "delete",
                onClick = onDelete,
                modifier = Modifier.weight(1f).height(KeySize)
            )
            KeyButton(
                "clear",
                onClick = onClear,
                modifier = Modifier.weight(1f).height(KeySize)
            )
        }
        // chunked yields six strings, and each string becomes one row of square keys.
        KEYS.chunked(KEYS_PER_ROW).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(KeyGap)) {
                row.forEach { char ->
                    KeyButton(
                        char.toString(),
                        onClick = { onKey(char.toString()) },
                        modifier = Modifier.size(KeySize),
                    )
                }
            }
        }
    }
}
