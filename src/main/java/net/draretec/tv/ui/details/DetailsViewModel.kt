package net.draretec.tv.ui.details

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import net.draretec.tv.data.api.DrareTecApi
import net.draretec.tv.data.api.TitleResponse
import net.draretec.tv.ui.Load
import net.draretec.tv.ui.userMessage

/**
 * Holds one title's details.
 */
class DetailsViewModel(
    private val api: DrareTecApi,
    private val slug: String,
) : ViewModel() {
    /**
     * Starts as Loading, so a first load writes the same state again.
     */
    private val _state = MutableStateFlow<Load<TitleResponse>>(Load.Loading)
    val state: StateFlow<Load<TitleResponse>> = _state.asStateFlow()
    private var job: Job? = null

    /**
     * Starts a fetch unless one is already running.
     */
    fun load() {
        // A call during an active fetch is dropped, not queued; after it completes, the next call
        // fetches again.
        if (job?.isActive == true) return
        val refreshing = _state.value is Load.Ready
        // Keep an already loaded screen during a refresh; only a first attempt
        // shows the loading state.
        if (!refreshing) _state.value = Load.Loading
        job = viewModelScope.launch {
            // Replace on success, but do not take an already-usable screen away
            // because a background refresh failed.
            try {
                _state.value = Load.Ready(api.title(slug))
            } catch (error: CancellationException) {
                // Cancellation must propagate, or the catch below would report a cancelled scope
                // as a failed load.
                throw error
            } catch (error: Exception) {
                val message = error.userMessage()
                // On a failed refresh the message is computed but discarded, and Ready stays.
                if (!refreshing) _state.value = Load.Failed(message)
            }
        }
    }

    /**
     * Toggles the favorite and applies the returned state. Failures leave the
     * state untouched.
     */
    fun toggleFavorite() {
        // Not kept in job, so toggles can overlap with each other and with a load; each applies
        // its result in arrival order.
        viewModelScope.launch {
            val favorite = try {
                api.toggleFavorite(slug).favorite
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                error.userMessage()
                return@launch
            }
            // Change only the favorite state of the snapshot that was current
            // when the response arrived.
            _state.update { current ->
                if (current is Load.Ready) Load.Ready(current.value.copy(favorite = favorite)) else current
            }
        }
    }
}
