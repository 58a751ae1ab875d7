/*
 * Exposes the signed-in user's profile to the account screen as a Loading, Ready or Failed state
 * stream, and handles sign-out. load() sets Loading first and then fills in the result from a
 * coroutine in viewModelScope.
 */
package net.draretec.tv.ui.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import net.draretec.tv.data.SessionStore
import net.draretec.tv.data.api.DrareTecApi
import net.draretec.tv.data.api.User
import net.draretec.tv.ui.Load
import net.draretec.tv.ui.userMessage

class AccountViewModel(
    private val api: DrareTecApi,
    private val session: SessionStore,
) : ViewModel() {

    private val _state = MutableStateFlow<Load<User>>(Load.Loading)
    val state: StateFlow<Load<User>> = _state.asStateFlow()

    /**
     * Each call starts a new fetch without cancelling earlier ones, so with overlapping calls the
     * last one to finish sets the state.
     */
    fun load() {
        _state.value = Load.Loading
        viewModelScope.launch {
            _state.value = try {
                Load.Ready(api.me().user)
            } catch (e: CancellationException) {
                // Rethrown so that clearing viewModelScope stops the coroutine instead of
                // reporting the cancellation as Failed.
                throw e
            } catch (e: Exception) {
                Load.Failed(e.userMessage())
            }
        }
    }

    /**
     * The API call is best-effort revocation; any failure from it is swallowed and
     * the local session is cleared regardless.
     */
    fun signOut() {
        viewModelScope.launch {
            runCatching { api.logout() }
            session.signOut()
        }
    }
}
