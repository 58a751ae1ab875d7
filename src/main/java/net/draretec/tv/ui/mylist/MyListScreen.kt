/*
 * Renders the My List tab as a Compose screen that branches first on the session token and then on
 * the view model's load state. The token is read from the container as lifecycle-aware state. The
 * view model is created and loading starts only when the token is non-null. Load results map to a
 * spinner, an error with retry, an empty message, or a poster grid that can restore focus to a
 * remembered item.
 */
package net.draretec.tv.ui.mylist

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import net.draretec.tv.LocalContainer
import net.draretec.tv.ui.Load
import net.draretec.tv.ui.components.EmButton
import net.draretec.tv.ui.components.LoadingBox
import net.draretec.tv.ui.components.MessageBox
import net.draretec.tv.ui.components.PosterGrid
import net.draretec.tv.ui.components.focusOnAppear
import net.draretec.tv.ui.theme.EmSizes

/** Shows the signed-in user's saved titles. Signed-out shows a sign-in prompt. */
@Composable
fun MyListScreen(
    restoreKey: String?,
    onRestored: () -> Unit,
    onOpen: (scrollKey: String, slug: String) -> Unit,
    onSignIn: () -> Unit,
) {
    val container = LocalContainer.current
    val token by container.session.token.collectAsStateWithLifecycle()
    if (token == null) {
        MessageBox("Your list lives in your account", body = "Sign in to save movies and series and find them here.",
            action = { EmButton("Sign in", onSignIn) })
        // Returning here means no view model is created and nothing is loaded while signed out.
        return
    }

    // The factory passes the container's api into the view model. viewModel hands back the same
    // instance on recomposition within its owner, so the initializer runs once per owner.
    val model: MyListViewModel = viewModel(factory = viewModelFactory { initializer { MyListViewModel(container.api) } })
    val state by model.state.collectAsStateWithLifecycle()
    // Keyed on token, so load runs when the screen first shows and again whenever the token
    // changes to another non-null value.
    LaunchedEffect(token) { model.load() }

    // A Failed state shows its message with a retry button that takes focus when shown and calls
    // load again.
    when (val s = state) {
        Load.Loading -> LoadingBox()
        is Load.Failed -> MessageBox("Couldn't load your list", body = s.message,
            action = { EmButton("Try again", onClick = model::load, modifier = focusOnAppear()) })
        is Load.Ready -> {
            val items = s.value
            // A Ready result with no items shows guidance instead of an empty grid.
            if (items.isEmpty()) {
                MessageBox("Your list is empty", body = "Open a movie or a series and choose \"My List\" to keep it here.")
            } else {
                // The top padding of EmSizes.navHeight keeps the grid's content below that height.
                PosterGrid(
                    items = items,
                    // The slug is both the key that focus returns to and the title that opens.
                    onOpen = { onOpen(it.slug, it.slug) },
                    // Restore-on-Back focus.
                    restoreKey = restoreKey, onRestored = onRestored,
                    modifier = Modifier.fillMaxSize().padding(top = EmSizes.navHeight),
                    header = { Text("My List", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall) },
                )
            }
        }
    }
}
