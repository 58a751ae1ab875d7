package net.draretec.tv.ui.subscribe

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import net.draretec.tv.data.api.User
import net.draretec.tv.LocalContainer
import net.draretec.tv.ui.Load
import net.draretec.tv.ui.components.EmButton
import net.draretec.tv.ui.components.LoadingBox
import net.draretec.tv.ui.components.MessageBox
import net.draretec.tv.ui.components.QrCode
import net.draretec.tv.ui.components.Spinner
import net.draretec.tv.ui.components.Step
import net.draretec.tv.ui.components.focusOnAppear
import net.draretec.tv.ui.theme.EmColors
import net.draretec.tv.ui.theme.EmSizes

/** How often to ask whether payment has gone through yet. */
private const val CHECK_EVERY_MS = 5_000L

/** Where to set up payment when the account names no page of its own, shown as a QR code to scan. */
private const val PLANS_URL = "https://tvservice.example/plans"

/**
 * The "subscribe to watch" screen, shown for an account that has no active
 * membership.
 *
 * It shows how to get a membership and then checks the account on a loop, so
 * once `canWatch` flips - for instance because payment was completed on a
 * phone from the QR code shown here - this screen goes on by itself, with
 * nothing to press.
 */
@Composable
fun SubscribeScreen(
    onDone: () -> Unit,
    onBack: () -> Unit,
) {
    val container = LocalContainer.current
    // The factory runs only when the store holds no SubscribeViewModel yet, so a recomposition
    // keeps the existing one and its state.
    val viewModel: SubscribeViewModel = viewModel { SubscribeViewModel(container.api) }
    val state by viewModel.state.collectAsStateWithLifecycle()
    val token by container.session.token.collectAsStateWithLifecycle()

    // Keep asking for as long as the screen is on. repeatOnLifecycle stops the
    // loop while the app is in the background.
    val owner = LocalLifecycleOwner.current
    // Keyed on viewModel and owner, so the loop restarts only if one of them changes.
    // repeatOnLifecycle runs the block on every return to STARTED and cancels it when the screen
    // drops below that.
    LaunchedEffect(viewModel, owner) {
        owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // Checks right away on each start, so coming back from the background shows fresh
            // state without waiting 5 seconds.
            viewModel.check()
            while (true) {
                delay(CHECK_EVERY_MS)
                viewModel.check()
            }
        }
    }

    // No session: never sit here.
    if (token == null) {
        // Keyed on Unit, so onBack fires once while this branch stays composed, not on every
        // recomposition. Returning here means nothing else is drawn.
        LaunchedEffect(Unit) { onBack() }
        return
    }

    when (val load = state) {
        Load.Loading -> LoadingBox()
        is Load.Failed ->
            MessageBox(title = "Couldn't check your membership", body = load.message) {
                EmButton("Back", onBack, focusOnAppear())
            }
        is Load.Ready ->
            if (load.value.canWatch) {
                // Payment just went through: go on without needing a press.
                LaunchedEffect(Unit) { onDone() }
            } else {
                Plans(user = load.value, onBack = onBack)
            }
    }
}

/**
 * How to get a membership, left, and the QR code that opens the plans page on
 * a phone, right. The URL is spelled out beside it for anyone reading this
 * from across the room.
 */
@Composable
private fun Plans(
    user: User,
    onBack: () -> Unit,
) {
    // A null plansUrl falls back to the shared plans page.
    val planUrl = user.plansUrl ?: PLANS_URL
    val displayUrl = planUrl.substringAfter("://")

    Row(
        modifier = Modifier.fillMaxSize().padding(horizontal = EmSizes.side + 32.dp),
        horizontalArrangement = Arrangement.spacedBy(56.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets the text column take whatever width the QR code leaves.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                "DRARETEC",
                color = EmColors.red,
                fontSize = 20.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 1.sp,
            )
            Text(
                "Choose your plan",
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
                color = androidx.compose.ui.graphics.Color.White,
            )
            Text(
                "You are signed in as ${user.email}, but this account has no active membership yet. Watching needs one.",
                style = MaterialTheme.typography.bodyLarge,
                color = EmColors.muted,
            )

            Step(1, "Scan the QR code with your phone's camera, or open $displayUrl")
            Step(2, "Sign in there with the same account and pick a plan")
            Step(3, "Stay here: this screen goes on by itself once the payment is done")

            Row(
                modifier = Modifier.padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Spinner(size = 18.dp)
                Text(
                    "Waiting for your membership",
                    style = MaterialTheme.typography.bodyMedium,
                    color = EmColors.muted,
                )
            }

            // Leaves the screen; the session stays.
            EmButton("Not now", onBack, Modifier.padding(top = 8.dp).then(focusOnAppear()))
        }

        // The QR code encodes the full URL with its scheme, unlike the shortened text above.
        QrCode(url = planUrl)
    }
}
