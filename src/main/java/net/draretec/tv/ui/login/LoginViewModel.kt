package net.draretec.tv.ui.login

import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import net.draretec.tv.data.SessionStore
import net.draretec.tv.data.api.DrareTecApi
import net.draretec.tv.data.api.TvLoginPollRequest
import net.draretec.tv.data.api.TvLoginRequest
import net.draretec.tv.data.api.TvLoginStart
import net.draretec.tv.ui.userMessage

const val SUSPENDED_MESSAGE = "This account has been suspended."

/**
 * This text is shown as the Problem when a poll returns "limit".
 */
const val DEVICE_LIMIT_MESSAGE =
    "This account is already signed in on as many devices as it allows. " +
        "Sign one out on the website (Account, then Devices) and try again."

/** A human name for this TV, at most 80 characters. */
fun deviceName(): String =
    listOf(Build.MANUFACTURER, Build.MODEL)
        .filter { !it.isNullOrBlank() }
        .joinToString(" ")
        .take(80)

/** Drives the TV sign-in screen: mint a code, wait for the phone to approve it. */
class LoginViewModel(
    private val api: DrareTecApi,
    private val session: SessionStore,
) : ViewModel() {

    private val _state = MutableStateFlow<LoginState>(LoginState.Starting)
    val state: StateFlow<LoginState> = _state.asStateFlow()

    private var job: Job? = null

    /** Begins (or restarts) the sign-in. */
    fun start() {
        // Cancelling first keeps two polling loops from running at once and overwriting each
        // other's state.
        job?.cancel()
        job = viewModelScope.launch {
            // A code that runs out unused is replaced with a fresh one.
            while (true) {
                _state.value = LoginState.Starting
                val login = try {
                    api.startTvLogin(TvLoginRequest(deviceName = deviceName()))
                } catch (t: CancellationException) {
                    throw t
                } catch (t: Exception) {
                    _state.value = LoginState.Problem(t.userMessage())
                    // A failed start ends the job without retrying; only another start() tries
                    // again.
                    return@launch
                }

                _state.value = LoginState.Waiting(login)

                val result = waitForApproval(login)
                if (result != null) {
                    _state.value = result
                    return@launch
                }
                // Otherwise the code ran out from under us; go around again.
            }
        }
    }

    fun stop() {
        job?.cancel()
    }

    /** Polls until the phone decides. Null means the code ended without a decision. */
    private suspend fun waitForApproval(login: TvLoginStart): LoginState? {
        // The poll interval is at least 2 s: an interval of 0 or 1 polls every 2000 ms, and 5
        // polls every 5000 ms.
        val intervalMillis = (login.interval.coerceAtLeast(2) * 1000L)
        // This is wall-clock time: an expiresIn of 600 gives a deadline 600000 ms from now.
        val deadline = System.currentTimeMillis() + login.expiresIn * 1000L

        while (System.currentTimeMillis() < deadline) {
            // The wait comes before each poll, so the first poll lands one interval after the code
            // is shown.
            delay(intervalMillis)
            val poll = try {
                api.pollTvLogin(TvLoginPollRequest(deviceCode = login.deviceCode))
            } catch (t: CancellationException) {
                throw t
            } catch (_: Exception) {
                // A blip on the network shouldn't end the wait; keep going.
                continue
            }

            when (poll.status) {
                "signed_in" -> {
                    val token = poll.token
                        ?: return LoginState.Problem("Signing in didn't finish. Please try again.")
                    // The token is stored before SignedIn is emitted.
                    session.signIn(token)
                    return LoginState.SignedIn(poll.user)
                }
                "banned" -> return LoginState.Problem(SUSPENDED_MESSAGE)
                "limit" -> return LoginState.Problem(DEVICE_LIMIT_MESSAGE)
                "denied" -> return LoginState.Problem("The request was declined on the phone.")
                "pending" -> continue
                // Any other status ends this code; ask for a fresh one.
                else -> return null
            }
        }
        // The deadline passed with no decision, so start() mints a new code.
        return null
    }
}
