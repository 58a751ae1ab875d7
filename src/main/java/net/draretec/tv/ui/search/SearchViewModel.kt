/*
 * Builds a search query keystroke by keystroke and runs a debounced API search for it, publishing
 * the query, results, loading flag and error through one StateFlow. Every edit goes through
 * setQuery, which cancels the previous search job before launching a new one, so only the newest
 * query can write results.
 */
package net.draretec.tv.ui.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import net.draretec.tv.data.api.DrareTecApi
import net.draretec.tv.data.api.TitleCard
import net.draretec.tv.ui.userMessage

class SearchViewModel(private val api: DrareTecApi) : ViewModel() {

    data class State(
        val query: String = "",
        val results: List<TitleCard> = emptyList(),
        val loading: Boolean = false,
        val error: String? = null,
        val searched: String? = null, // query the current results answer
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    private var job: Job? = null

    /**
     * Appending past MAX_LENGTH silently drops the extra characters, e.g. 58 chars plus "abc"
     * keeps only "ab".
     */
    fun type(text: String) = setQuery((_state.value.query + text).take(MAX_LENGTH))

    fun backspace() = setQuery(_state.value.query.dropLast(1))

    fun clear() = setQuery("")

    private fun setQuery(query: String) {
        _state.update { it.copy(query = query) }
        // A job cancelled during its delay never reaches the API, so rapid typing sends one
        // request.
        job?.cancel()
        val term = query.trim()
        if (term.isEmpty()) {
            // A blank or whitespace-only query resets results without any request.
            _state.update { it.copy(results = emptyList(), loading = false, error = null, searched = null) }
            return
        }
        job = viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            delay(TYPING_PAUSE_MS) // debounce typing
            try {
                val page = api.search(term)
                // The API may repeat a title; only the first card per slug is kept.
                val cards = page.data.distinctBy { it.slug }
                _state.update { it.copy(results = cards, loading = false, searched = term) }
            } catch (e: CancellationException) {
                // Rethrown so a superseded search is not reported as an error.
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(loading = false, error = e.userMessage()) }
            }
        }
    }

    private companion object {
        const val MAX_LENGTH = 60
        const val TYPING_PAUSE_MS = 450L
    }
}
