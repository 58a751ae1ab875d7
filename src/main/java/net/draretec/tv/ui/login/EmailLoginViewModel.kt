/*
 * Runs a two-step email sign-in for a TV. Users key an email with type, backspace and clear, and
 * sendCode asks the API to mail a code. typeDigit then collects digits and starts verify by itself
 * on the last one. All progress lives in one StateFlow of EmailLoginState that the UI observes,
 * and each public input method leaves it unchanged while busy is set. A good verification hands
 * the token to SessionStore; any other result clears the code and sets an error.
 */
package net.draretec.tv.ui.login

import android.util.Patterns

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import net.draretec.tv.data.SessionStore
import net.draretec.tv.data.api.DrareTecApi
import net.draretec.tv.data.api.LoginCodeRequest
import net.draretec.tv.data.api.LoginCodeVerifyRequest
import net.draretec.tv.ui.serverMessage
import net.draretec.tv.ui.userMessage

const val CODE_LENGTH = 6
private const val MAX_EMAIL = 100

/**
 * Emails a one-time code and signs the TV in with it. Two steps: send, then enter. Once
 * a valid code lands the token is stored.
 */
class EmailLoginViewModel(
    private val api: DrareTecApi,
    private val session: SessionStore,
) : ViewModel() {

    private val _state = MutableStateFlow(EmailLoginState())
    val state: StateFlow<EmailLoginState> = _state.asStateFlow()

    fun type(text: String) = _state.update {
        // Appends and then caps at MAX_EMAIL, so 98 characters plus "abc" keeps only the first
        // 100. Any edit clears the shown error.
        if (it.busy) it else it.copy(email = (it.email + text).take(MAX_EMAIL), error = null)
    }

    fun backspace() = _state.update {
        if (it.busy) it else it.copy(email = it.email.dropLast(1), error = null)
    }

    fun clear() = _state.update { if (it.busy) it else it.copy(email = "", error = null) }

    /** Emails the code, the same address that signs in is the one that gets the code. */
    fun sendCode() {
        // The address is trimmed before the shape check and before the request, so stray spaces
        // never reach the server.
        val email = _state.value.email.trim()
        if (_state.value.busy) return

        // Check the shape before a round trip.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            _state.update { it.copy(error = "That doesn't look like an email address.") }
            return
        }

        // busy is set before launching, so a second press returns early instead of sending twice.
        _state.update { it.copy(busy = true, error = null, notice = null) }
        viewModelScope.launch {
            try {
                api.sendLoginCode(LoginCodeRequest(email))
                // The notice appears only on a resend, because codeSent was already true.
                // Resetting code drops digits typed against the older code.
                _state.update {
                    it.copy(
                        busy = false,
                        codeSent = true,
                        code = "",
                        notice = if (it.codeSent) "A new code is on its way." else null,
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the general catch below cannot turn it into an error
                // message.
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(busy = false, error = e.serverMessage() ?: e.userMessage()) }
            }
        }
    }

    // ---- the code, keyed in as typed digits ----

    fun typeDigit(digit: Char) {
        val current = _state.value
        // Digits beyond CODE_LENGTH are ignored, and so are digits typed while a request is
        // running.
        if (current.busy || current.code.length >= CODE_LENGTH) return
        val next = current.code + digit
        _state.update { it.copy(code = next, error = null, notice = null) }
        // With five digits present, the sixth makes the length 6 and starts verify with the same
        // trimmed address sendCode used.
        if (next.length == CODE_LENGTH) verify(current.email.trim(), next)
    }

    fun backspaceCode() = _state.update {
        if (it.busy) it else it.copy(code = it.code.dropLast(1), error = null)
    }

    /** Go back and pick a different email address. */
    fun changeEmail() = _state.update {
        if (it.busy) it else it.copy(codeSent = false, code = "", error = null, notice = null)
    }

    // ---- verify ----

    private fun verify(email: String, code: String) {
        // busy blocks further digits and edits until the result arrives.
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            val poll = try {
                api.verifyLoginCode(LoginCodeVerifyRequest(email, code, deviceName()))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // On failure the code is emptied so the user can key it again.
                _state.update { it.copy(code = "", busy = false, error = e.serverMessage() ?: e.userMessage()) }
                return@launch
            }

            when {
                // signed_in only counts with a token; signed_in without one falls through to the
                // final branch.
                poll.status == "signed_in" && poll.token != null -> {
                    session.signIn(poll.token)
                    _state.update { it.copy(busy = false, signedIn = true, user = poll.user) }
                }
                // Too many devices on the account.
                poll.status == "limit" -> _state.update {
                    // The code is cleared and the user is told a fresh code is needed.
                    it.copy(
                        code = "",
                        busy = false,
                        error = "$DEVICE_LIMIT_MESSAGE You will need a new code.",
                    )
                }
                poll.status == "banned" -> _state.update {
                    it.copy(code = "", busy = false, error = SUSPENDED_MESSAGE)
                }
                else -> _state.update {
                    it.copy(code = "", busy = false, error = "Signing in didn't finish. Please ask for a new code.")
                }
            }
        }
    }
}
