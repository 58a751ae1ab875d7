package net.draretec.tv.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import net.draretec.tv.data.api.DrareTecApi
import net.draretec.tv.data.api.Home
import net.draretec.tv.ui.Load
import net.draretec.tv.ui.userMessage

class HomeViewModel(private val api: DrareTecApi) : ViewModel() {

    /**
     * Starts as Loading; nothing is fetched until load() is called.
     */
    private val _state = MutableStateFlow<Load<Home>>(Load.Loading)
    val state: StateFlow<Load<Home>> = _state.asStateFlow()

    private var job: Job? = null

    fun load() {
        // Skip only while a request is still in flight.
        if (job?.isActive == true) return

        // Keep the current data on screen while refreshing instead of showing a spinner.
        val refreshing = _state.value is Load.Ready
        if (!refreshing) _state.value = Load.Loading

        // refreshing is captured before launch, so the catch judges a failure by the state at the
        // time of the call.
        job = viewModelScope.launch {
            try {
                _state.value = Load.Ready(api.home())
            } catch (e: CancellationException) {
                // Rethrow cancellation so the generic catch below never turns a cancelled job into
                // Failed.
                throw e
            } catch (e: Exception) {
                // If we already have data, a failed refresh keeps it instead of showing an error.
                val message = e.userMessage()
                if (!refreshing) _state.value = Load.Failed(message)
            }
        }
    }
}
