/*
 * Holds the user for the subscribe screen as a Load state that starts as Loading. check() calls
 * api.me() and publishes Ready with its user. Any other failure becomes Failed with a user-facing
 * message, but only while nothing is Ready yet.
 */
package net.draretec.tv.ui.subscribe

import androidx.lifecycle.ViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import net.draretec.tv.data.api.DrareTecApi
import net.draretec.tv.data.api.User
import net.draretec.tv.ui.Load
import net.draretec.tv.ui.userMessage

class SubscribeViewModel(private val api: DrareTecApi) : ViewModel() {

    private val _state = MutableStateFlow<Load<User>>(Load.Loading)
    val state: StateFlow<Load<User>> = _state.asStateFlow()

    suspend fun check() {
        try {
            _state.value = Load.Ready(api.me().user)
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not turned into a Failed state.
            throw e
        } catch (e: Exception) {
            // A failed re-check must not clobber a screen that is already
            // showing its content.
            if (_state.value !is Load.Ready) {
                _state.value = Load.Failed(e.userMessage())
            }
        }
    }
}
