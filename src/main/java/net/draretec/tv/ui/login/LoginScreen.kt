/*
 * Renders the TV sign-in flow: a chooser between phone and email sign-in, and the phone path that
 * shows a QR code and user code while a view model waits for approval. LoginScreen holds the
 * chosen method in saveable state. Null shows the chooser, and a value swaps in the matching flow,
 * whose Back resets it to null. The phone flow starts its view model when it enters composition
 * and stops it on dispose. It then maps each LoginState to a loading box, the code screen, an
 * error box with retry, or a callback carrying the signed-in user.
 */
package net.draretec.tv.ui.login

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Phone
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import net.draretec.tv.LocalContainer
import net.draretec.tv.data.api.TvLoginStart
import net.draretec.tv.data.api.User
import net.draretec.tv.ui.components.EmButton
import net.draretec.tv.ui.components.LoadingBox
import net.draretec.tv.ui.components.MessageBox
import net.draretec.tv.ui.components.QrCode
import net.draretec.tv.ui.components.Spinner
import net.draretec.tv.ui.components.Step
import net.draretec.tv.ui.components.focusOnAppear
import net.draretec.tv.ui.theme.EmColors
import net.draretec.tv.ui.theme.EmSizes

/** Login entry screen: pick how to sign in, then hand off to that flow. */
@Composable
fun LoginScreen(onSignedIn: (User?) -> Unit, onBack: () -> Unit) {
    // rememberSaveable keeps the choice across configuration changes and saved-state restoration,
    // so a user already inside a flow comes back to that flow rather than to the chooser.
    var method by rememberSaveable { mutableStateOf<Method?>(null) }
    val back = { method = null }
    // Enabled only once a method is chosen, so system Back inside a flow returns to the chooser.
    // At the chooser, Back is left to outer handlers, and the chooser's own Back button calls
    // onBack.
    BackHandler(enabled = method != null) { back() }
    when (method) {
        // Picking only sets the state; the next recomposition replaces the chooser with the chosen
        // flow.
        null -> Choice(onPick = { method = it }, onBack = onBack)
        Method.Phone -> PhoneLogin(onSignedIn = onSignedIn, onBack = back)
        Method.Email -> EmailLogin(onSignedIn = onSignedIn, onBack = back)
    }
}

/**
 * Lays out the brand, headings, two method cards side by side and a Back button. Only the phone
 * card gets focusOnAppear().
 */
@Composable
private fun Choice(onPick: (Method) -> Unit, onBack: () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Brand()
            Text(
                "Sign in",
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
                color = Color.White,
            )
            Text(
                "Choose how you want to sign in to your account",
                style = MaterialTheme.typography.bodyLarge,
                color = EmColors.muted,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.Top,
                modifier = Modifier.padding(top = 18.dp, bottom = 14.dp),
            ) {
                MethodCard(
                    icon = Icons.Default.Phone,
                    title = "With your phone",
                    description = "Scan a QR code and approve this TV on your phone. Nothing to type.",
                    onClick = { onPick(Method.Phone) },
                    modifier = focusOnAppear(),
                )
                MethodCard(
                    icon = Icons.Default.Email,
                    title = "With an email code",
                    description = "Type your email address. We send it a 6-digit code to enter here.",
                    onClick = { onPick(Method.Email) },
                )
            }
            EmButton("Back", onBack)
        }
    }
}

/**
 * Fixed-size 280 by 168 dp card. When focused, it switches to the raised colour with white
 * content, scales to 1.05 and draws a 2 dp white outline. Pressed uses the same colours as
 * focused.
 */
@Composable
private fun MethodCard(
    icon: ImageVector,
    title: String,
    description: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // One shape is shared by the surface and its focused border, so the outline follows the same
    // rounded corners.
    val shape = RoundedCornerShape(10.dp)
    Surface(
        onClick = onClick,
        modifier = modifier.size(width = 280.dp, height = 168.dp),
        shape = ClickableSurfaceDefaults.shape(shape = shape),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = EmColors.surface,
            contentColor = EmColors.text,
            focusedContainerColor = EmColors.raised,
            focusedContentColor = Color.White,
            pressedContainerColor = EmColors.raised,
            pressedContentColor = Color.White,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.05f),
        border = ClickableSurfaceDefaults.border(
            focusedBorder = Border(
                border = BorderStroke(2.dp, Color.White),
                shape = shape,
            ),
        ),
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The icon has no content description; the title below it is the readable label.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = EmColors.red,
            )
            Text(
                title,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            Text(
                description,
                style = MaterialTheme.typography.bodyMedium,
                color = EmColors.muted,
            )
        }
    }
}

/**
 * Plain text wordmark, public because both the chooser and the code screen draw it.
 */
@Composable
fun Brand() {
    Text(
        "DRARETEC",
        color = EmColors.red,
        fontSize = 20.sp,
        fontWeight = FontWeight.Black,
        letterSpacing = 1.sp,
    )
}

/** Device-code sign-in: polling starts when shown and stops when left. */
@Composable
private fun PhoneLogin(onSignedIn: (User?) -> Unit, onBack: () -> Unit) {
    val container = LocalContainer.current
    // The factory lambda runs only when no instance exists yet for this owner. Later
    // recompositions get the same view model, built with the api and session from the first
    // composition.
    val vm: LoginViewModel = viewModel { LoginViewModel(container.api, container.session) }
    val state by vm.state.collectAsStateWithLifecycle()
    // Keyed on vm, so the effect reruns only if a different instance is returned. Back resets
    // method in LoginScreen, which removes PhoneLogin from composition and so triggers stop.
    DisposableEffect(vm) {
        vm.start()
        onDispose { vm.stop() }
    }
    // Copying the delegated state into current lets the branches smart-cast it. In the SignedIn
    // branch, LaunchedEffect(Unit) calls onSignedIn once when that branch enters composition, not
    // on every recomposition.
    when (val current = state) {
        LoginState.Starting -> LoadingBox()
        is LoginState.Waiting -> Code(current.login, onBack)
        is LoginState.Problem -> MessageBox("Couldn't sign in", body = current.message) {
            // Retry calls start on the view model directly; the DisposableEffect does not run
            // again for it.
            EmButton("Try again", vm::start, focusOnAppear())
            EmButton("Back", onBack)
        }
        is LoginState.SignedIn -> LaunchedEffect(Unit) { onSignedIn(current.user) }
    }
}

/**
 * Shows instructions, the user code and a QR code side by side while the view model waits for
 * approval.
 */
@Composable
private fun Code(login: TvLoginStart, onBack: () -> Unit) {
    // Show the verification address without its scheme
    val host = login.verificationUrl.substringAfter("://")
    Row(
        modifier = Modifier.fillMaxSize().padding(horizontal = EmSizes.side + 32.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(56.dp),
    ) {
        // weight(1f) lets the text column take all width left after the QR code.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Brand()
            Text(
                "Sign in with your phone",
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
                color = Color.White,
            )
            Step(1, "Scan the QR code with your phone's camera, or open $host")
            Step(2, "Sign in to your DrareTec account there")
            Step(3, "Check that it shows this code, then approve")
            // Monospace with wide letter spacing, so the user can compare the code character by
            // character with the one on the phone.
            Text(
                login.userCode,
                modifier = Modifier.padding(top = 6.dp),
                color = Color.White,
                fontSize = 40.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                letterSpacing = 4.sp,
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Spinner(size = 18.dp)
                Text(
                    "Waiting for you to approve on the phone",
                    style = MaterialTheme.typography.bodyMedium,
                    color = EmColors.muted,
                )
            }
            // Back gets initial focus here, while in the Problem box "Try again" gets it.
            EmButton("Back", onBack, Modifier.padding(top = 8.dp).then(focusOnAppear()))
        }
        // The QR code encodes verificationUrlComplete, not the shortened host shown in step 1.
        QrCode(login.verificationUrlComplete)
    }
}
