/*
 * Draws a two-step sign-in screen for a TV: first the user builds an email address, then enters
 * the code sent to it. Each step shows text on the left and an on-screen keyboard on the right.
 * Every input, from on-screen keys or a hardware keyboard, goes to EmailLoginViewModel, and every
 * drawn part reads back the one state object it publishes. The codeSent flag chooses which step,
 * which keyboard and which hardware keys are live, while busy, error and notice drive the status
 * line. Once signedIn turns true, the screen draws nothing and hands the user to the caller.
 */
package net.draretec.tv.ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import net.draretec.tv.data.api.User
import net.draretec.tv.LocalContainer
import net.draretec.tv.ui.components.EmButton
import net.draretec.tv.ui.components.KeyButton
import net.draretec.tv.ui.components.Spinner
import net.draretec.tv.ui.components.focusOnAppear
import net.draretec.tv.ui.theme.EmColors
import net.draretec.tv.ui.theme.EmSizes

/**
 * Each row holds exactly ten keys, which is what KeyboardWidth is sized for; this set has no '+',
 * though a hardware keyboard can type one.
 */
private val EMAIL_ROWS = listOf("1234567890", "qwertyuiop", "asdfghjkl@", "zxcvbnm._-")

/** Common domain endings, typed whole with one key. */
private val EMAIL_ENDINGS = listOf("@gmail.com", "@yahoo.com", "@outlook.com", ".com")

private val KeySize = 38.dp
private val KeyGap = 4.dp
/**
 * Ten keys and nine gaps make 10 × 38 + 9 × 4 = 416 dp, so one letter row fills the column exactly
 * and the stretched rows below match its width.
 */
private val KeyboardWidth = KeySize * 10 + KeyGap * 9

/** Digit keys, bigger than the letter keys. */
private val DigitSize = 52.dp

/**
 * The key given focusOnAppear when the address keyboard opens; it must be a character in
 * EMAIL_ROWS, or no key would carry that modifier.
 */
private const val FIRST_LETTER = 'q'

/** How much of an email shows at once; the newest letters win. */
private const val VISIBLE_EMAIL = 30

/**
 * Sign in with an email code: type the account's email, get a 6-digit code in that inbox, type it
 * here. Besides the on-screen keys, letters and digits from a hardware keyboard are taken too.
 */
@Composable
fun EmailLogin(onSignedIn: (User?) -> Unit, onBack: () -> Unit) {
    // viewModel() reuses an existing instance for the current owner, so the factory and its
    // container.api and container.session are only used when the model is first created.
    val container = LocalContainer.current
    val vm: EmailLoginViewModel = viewModel(factory = viewModelFactory {
        initializer { EmailLoginViewModel(container.api, container.session) }
    })
    val state by vm.state.collectAsStateWithLifecycle()

    // LaunchedEffect(Unit) runs once while this branch stays in composition, so onSignedIn fires a
    // single time; the early return means no form or keyboard is drawn meanwhile.
    if (state.signedIn) {
        LaunchedEffect(Unit) { onSignedIn(state.user) }
        return
    }

    // Typed characters from a hardware keyboard go straight to the email or the code.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Keys with no character, such as D-pad arrows, give 0, which matches no branch
                // below; they fall through to false and still move focus between on-screen keys.
                val char = event.nativeKeyEvent.unicodeChar.toChar()
                // The step is read at each key press, so the same physical key goes to the email
                // or to the code depending on the current state.
                val step = state.codeSent
                when {
                    event.key == Key.Backspace -> {
                        if (step) vm.backspaceCode() else vm.backspace(); true
                    }
                    // In the code step only digits are taken; letters return false and are left to
                    // the rest of the UI.
                    step && char in '0'..'9' -> {
                        vm.typeDigit(char); true
                    }
                    // Upper case is lowered before typing, so pressing 'A' adds "a".
                    !step && (char in 'a'..'z' || char in 'A'..'Z' || char in '0'..'9' || char in "@._-+") -> {
                        vm.type(char.toString().lowercase()); true
                    }
                    else -> false
                }
            }
            .padding(horizontal = EmSizes.side + 32.dp),
        horizontalArrangement = Arrangement.spacedBy(48.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the text column take whatever width the fixed-width keyboard leaves.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Brand()
            if (state.codeSent) CodeStep(state) else AddressStep(state)
            Status(state)
        }
        // The right panel follows the same codeSent flag as the text, so the keypad replaces the
        // letter keyboard as soon as a code is sent, and the focused key moves from 'q' to '1'.
        if (state.codeSent) {
            Keypad(vm::typeDigit, vm::backspaceCode, vm::sendCode, vm::changeEmail)
        } else {
            EmailKeyboard(vm::type, vm::backspace, vm::clear, vm::sendCode, onBack)
        }
    }
}

@Composable
private fun AddressStep(state: EmailLoginState) {
    Text(
        text = "Sign in with an email code",
        style = MaterialTheme.typography.headlineSmall,
        color = Color.White,
        fontWeight = FontWeight.Bold,
    )
    Text(
        text = "Type the email address of your DrareTec account. We send it a 6-digit code.",
        style = MaterialTheme.typography.bodyLarge,
        color = EmColors.muted,
    )
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Only the last VISIBLE_EMAIL characters show, so a 35-character address drops its first 5
        // and the end being typed stays in view; an empty address shows a dimmed sample instead.
        val shown = if (state.email.isEmpty()) "name@example.com" else state.email.takeLast(VISIBLE_EMAIL)
        Text(
            text = shown,
            style = MaterialTheme.typography.titleLarge,
            color = if (state.email.isEmpty()) EmColors.dim else Color.White,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Clip,
            modifier = Modifier.padding(bottom = 6.dp),
        )
        // The underline turns red once anything is typed and keeps the plain border colour while
        // the address is empty.
        Box(
            modifier = Modifier
                .fillMaxWidth().height(2.dp)
                .background(if (state.email.isEmpty()) EmColors.border else EmColors.red),
        )
    }
}

@Composable
private fun CodeStep(state: EmailLoginState) {
    Text(
        "Enter the code",
        style = MaterialTheme.typography.headlineSmall,
        color = Color.White, fontWeight = FontWeight.Bold,
    )
    Text(
        text = "If ${state.email} has an DrareTec account, a 6-digit code is on its way to that inbox." +
            " It works for 10 minutes.",
        style = MaterialTheme.typography.bodyLarge,
        color = EmColors.muted,
    )
    // Six boxes that fill as you type; the next one to fill is outlined in red.
    Row(
        modifier = Modifier.padding(top = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        for (i in 0 until CODE_LENGTH) {
            val shape = RoundedCornerShape(6.dp)
            // The box whose index equals the code length is the next to fill: with "12" typed,
            // index 2 is outlined. With a full code no index matches, so no box is outlined.
            val current = i == state.code.length
            Box(
                modifier = Modifier
                    .size(40.dp, 52.dp)
                    .background(EmColors.surface, shape)
                    .border(2.dp, if (current) EmColors.red else EmColors.border, shape),
                contentAlignment = Alignment.Center,
            ) {
                // getOrNull leaves boxes past the typed length blank instead of throwing.
                Text(
                    text = state.code.getOrNull(i)?.toString().orEmpty(),
                    style = MaterialTheme.typography.headlineSmall,
                    color = Color.White, fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

@Composable
private fun Status(state: EmailLoginState) {
    // The fixed height keeps the column from shifting whether a spinner, an error, a notice or
    // nothing is shown.
    Row(
        modifier = Modifier.height(44.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The order sets priority: busy hides any error or notice, and an error hides a notice.
        // With none set, the row stays empty.
        when {
            state.busy -> {
                Spinner(size = 18.dp)
                Text(
                    if (state.code.length == CODE_LENGTH) "Signing in" else "Sending the code",
                    style = MaterialTheme.typography.bodyMedium, color = EmColors.muted,
                )
            }
            state.error != null -> Text(
                state.error,
                style = MaterialTheme.typography.bodyMedium, color = EmColors.red,
                fontWeight = FontWeight.Bold,
            )
            state.notice != null -> Text(
                state.notice,
                style = MaterialTheme.typography.bodyMedium, color = EmColors.green,
            )
        }
    }
}

@Composable
private fun EmailKeyboard(
    onType: (String) -> Unit,
    onDelete: () -> Unit,
    onClear: () -> Unit,
    onSend: () -> Unit,
    onBack: () -> Unit,
) {
    Column(
        modifier = Modifier.width(KeyboardWidth),
        verticalArrangement = Arrangement.spacedBy(KeyGap),
        horizontalAlignment = Alignment.Start,
    ) {
        // 'q' takes focus when the keyboard appears.
        for (row in EMAIL_ROWS) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(KeyGap),
                verticalAlignment = Alignment.Top,
            ) {
                for (ch in row) {
                    // Only FIRST_LETTER's key carries focusOnAppear; the others get a plain
                    // Modifier, so then() adds nothing.
                    val anchor = if (ch == FIRST_LETTER) focusOnAppear() else Modifier
                    KeyButton(ch.toString(), modifier = Modifier.size(KeySize).then(anchor)) {
                        // Each key sends its character as a one-letter string, down the same
                        // onType path that the endings use for whole strings.
                        onType(ch.toString())
                    }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(KeyGap), verticalAlignment = Alignment.Top) {
            for (ending in EMAIL_ENDINGS) {
                // Weights follow string length (10, 10, 12 and 4 characters), so "@outlook.com" is
                // widest and ".com" gets 4/36 of the width left after the gaps.
                KeyButton(ending, modifier = Modifier.weight(ending.length.toFloat()).height(KeySize)) {
                    onType(ending)
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(KeyGap), verticalAlignment = Alignment.Top) {
            KeyButton("delete", modifier = Modifier.weight(1f).height(KeySize)) { onDelete() }
            KeyButton("clear", modifier = Modifier.weight(1f).height(KeySize)) { onClear() }
        }
        Row(
            modifier = Modifier.padding(top = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            EmButton("Send code", onSend, primary = true)
            // Back leaves through the caller's onBack rather than the view model.
            EmButton("Back", onBack)
        }
    }
}

@Composable
private fun Keypad(
    onDigit: (Char) -> Unit,
    onDelete: () -> Unit,
    onSend: () -> Unit,
    onChangeEmail: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(KeyGap), horizontalAlignment = Alignment.Start) {
        // Three rows of three digit keys; '1' takes focus when the keypad appears.
        listOf("123", "456", "789").forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(KeyGap), verticalAlignment = Alignment.Top) {
                for (ch in row) {
                    val anchor = if (ch == '1') focusOnAppear() else Modifier
                    KeyButton(ch.toString(), modifier = Modifier.size(DigitSize).then(anchor)) { onDigit(ch) }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(KeyGap), verticalAlignment = Alignment.Top) {
            // The blank square moves 0 into the middle column under 8, with delete to its right.
            Spacer(Modifier.size(DigitSize))
            KeyButton("0", modifier = Modifier.size(DigitSize)) { onDigit('0') }
            KeyButton("delete", modifier = Modifier.size(DigitSize)) { onDelete() }
        }
        Row(
            modifier = Modifier.padding(top = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // This calls the same sendCode as the address step's Send code button.
            EmButton("Send a new code", onSend)
            // Which keyboard shows depends only on codeSent, so the address step returns only if
            // changeEmail's state update clears that flag.
            EmButton("Change email", onChangeEmail)
        }
    }
}
