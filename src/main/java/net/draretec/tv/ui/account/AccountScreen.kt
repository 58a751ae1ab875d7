/*
 * Shows the account of a signed-in user and its membership state, or a sign-in prompt for a guest.
 * AccountScreen reads the session token first. Only when a token exists does it build
 * AccountViewModel from the container's api and session, start a load, and show the view model's
 * Load state as a spinner, an error with retry, or the Profile. Profile holds no state: it draws a
 * User and passes its button presses to the callbacks it is given.
 */
package net.draretec.tv.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import net.draretec.tv.LocalContainer
import net.draretec.tv.data.api.User
import net.draretec.tv.ui.Load
import net.draretec.tv.ui.components.EmButton
import net.draretec.tv.ui.components.LoadingBox
import net.draretec.tv.ui.components.MessageBox
import net.draretec.tv.ui.components.focusOnAppear
import net.draretec.tv.ui.theme.EmColors
import net.draretec.tv.ui.theme.EmSizes

/**
 * Your account and your membership: you see who you are and your plan, and can sign out.
 * When you can't watch, a "Get a membership" action is shown as well.
 *
 * @param onSignIn  to the sign-in screen, for a guest.
 * @param onSubscribe  called from "Get a membership", for a signed-in user who can't watch.
 */
@Composable
fun AccountScreen(onSignIn: () -> Unit, onSubscribe: () -> Unit) {
    val container = LocalContainer.current
    // Any change to the session token recomposes this screen, which switches it between the guest
    // prompt and the account view.
    val token by container.session.token.collectAsStateWithLifecycle()
    // The early return means a guest never creates or loads the view model below.
    if (token == null) {
        MessageBox(
            "Sign in to DrareTec",
            body = "Watch, keep your list, and continue where you stopped on your other devices.",
        ) {
            EmButton("Sign in", onClick = onSignIn, modifier = focusOnAppear())
        }
        return
    }

    // A factory is needed because the view model takes the container's api and session as
    // constructor arguments.
    val vm: AccountViewModel = viewModel<AccountViewModel>(
        factory = viewModelFactory { initializer { AccountViewModel(container.api, container.session) } },
    )
    val state by vm.state.collectAsStateWithLifecycle()

    // Keyed on token, so load runs on first composition and again whenever the token changes while
    // signed in.
    LaunchedEffect(token) { vm.load() }

    when (val s = state) {
        Load.Loading -> LoadingBox()
        is Load.Failed -> MessageBox("Couldn't load your account", body = s.message) {
            EmButton("Try again", onClick = vm::load)
            EmButton("Sign out", onClick = vm::signOut)
        }
        is Load.Ready -> Profile(user = s.value, onSubscribe = onSubscribe, onSignOut = vm::signOut)
    }
}

@Composable
private fun Profile(user: User, onSubscribe: () -> Unit, onSignOut: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(EmSizes.side, EmSizes.navHeight + 24.dp, EmSizes.side)
            .widthIn(max = 560.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(user.name, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
        Text(user.email, color = EmColors.muted, style = MaterialTheme.typography.bodyLarge)

        Text(
            "Membership",
            modifier = Modifier.padding(top = 20.dp),
            color = EmColors.dim,
            style = MaterialTheme.typography.labelLarge,
        )
        if (user.premium) {
            // Keeps at most the first ten characters of premiumUntil, so a 25-character value
            // shows only its first 10. A null value leaves the label as plain "Premium".
            val until = user.premiumUntil?.take(10)?.let { ", until $it" } ?: ""
            Text("Premium$until", color = EmColors.green, style = MaterialTheme.typography.titleMedium)
        } else {
            Text("No active membership", color = Color.White, style = MaterialTheme.typography.titleMedium)
            // Don't say this to someone who can already watch: membership and
            // watching aren't the same gate.
            if (!user.canWatch) {
                Text(
                    "A membership is needed to watch.",
                    color = EmColors.muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        // Sign out always appears. The primary membership button is added only when canWatch is
        // false, whatever premium says.
        Row(
            modifier = Modifier.padding(top = 24.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            if (!user.canWatch) {
                EmButton("Get a membership", onClick = onSubscribe, primary = true)
            }
            EmButton("Sign out", onClick = onSignOut)
        }
    }
}
