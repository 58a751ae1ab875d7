/*
 * Keeps a paged, genre-filterable list of titles of one type for a browse screen. The init block
 * starts the first page load and fetches genres alongside it; if the genre fetch fails, the genre
 * list stays empty. selectGenre resets paging and reloads, and loadMore appends the next page. The
 * shared page and job fields allow only one page request at a time.
 */
package net.draretec.tv.ui.browse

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
import net.draretec.tv.data.api.Genre
import net.draretec.tv.data.api.TitleCard
import net.draretec.tv.ui.userMessage

/**
 * Pages through one catalogue of [TitleCard]s, optionally filtered by genre.
 */
class BrowseViewModel(
    private val api: DrareTecApi,
    private val type: String,
) : ViewModel() {

    /**
     * loading starts true because init requests the first page at once.
     */
    data class State(
        val items: List<TitleCard> = emptyList(),
        val loading: Boolean = true,
        val error: String? = null,
        val genres: List<Genre> = emptyList(),
        val genre: String? = null,
        val endReached: Boolean = false,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Number of the last page received, or 0 before any.
     */
    private var page = 0
    private var job: Job? = null

    init {
        loadMore()
        viewModelScope.launch {
            runCatching { api.genres().genres }.onSuccess { gs ->
                _state.update { it.copy(genres = gs) }
            }
        }
    }

    fun selectGenre(slug: String?) {
        // Reselecting the current genre does nothing, so loaded items are kept.
        if (slug == _state.value.genre) return
        // Cancelled so that a page for the old genre cannot be merged into the new list.
        job?.cancel()
        page = 0
        _state.update { it.copy(genre = slug, items = emptyList(), endReached = false, error = null) }
        loadMore()
    }

    fun loadMore() {
        // After a failure the job is no longer active, so calling again retries the same page.
        if (job?.isActive == true || _state.value.endReached) return
        job = viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            try {
                val r = api.titles(type = type, genre = _state.value.genre, page = page + 1)
                // Taken from the server's reply rather than incremented locally.
                page = r.meta.currentPage
                // Duplicates by slug are dropped, keeping the first occurrence; paging ends at,
                // for example, page 3 of lastPage 3, or on an empty page.
                _state.update {
                    val merged = (it.items + r.data).distinctBy { c -> c.slug }
                    it.copy(
                        items = merged,
                        loading = false,
                        endReached = page >= r.meta.lastPage || r.data.isEmpty(),
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(loading = false, error = e.userMessage()) }
            }
        }
    }
}
