/*
 * Fetches the bookmarked titles page by page and publishes them through a StateFlow of Load
 * values. Only one fetch coroutine runs at a time, and a call made while it is active is ignored.
 * After a successful load, a later call refreshes quietly: the old list stays on screen, and a
 * failed refresh leaves it unchanged.
 */
package net.draretec.tv.ui.mylist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import net.draretec.tv.data.api.DrareTecApi
import net.draretec.tv.data.api.TitleCard
import net.draretec.tv.ui.Load
import net.draretec.tv.ui.userMessage

/** Bookmarked titles, gathered from every page of the favorites endpoint into one list. */
class MyListViewModel(private val api: DrareTecApi) : ViewModel() {
    private val _state = MutableStateFlow<Load<List<TitleCard>>>(Load.Loading)
    val state: StateFlow<Load<List<TitleCard>>> = _state.asStateFlow()
    private var job: Job? = null

    fun load() {
        // Makes repeat calls during a running fetch no-ops, so pages are never fetched by two
        // coroutines at once.
        if (job?.isActive == true) return
        val refreshing = _state.value is Load.Ready
        if (!refreshing) _state.value = Load.Loading
        job = viewModelScope.launch {
            try {
                val all = mutableListOf<TitleCard>()
                var page = 1
                do {
                    val resp = api.favorites(page)
                    all += resp.data
                    // Stops at the reported last page or at the first empty page; with lastPage 3,
                    // pages 1, 2 and 3 are requested.
                    if (page >= resp.meta.lastPage || resp.data.isEmpty()) break
                    page++
                } while (true)
                _state.value = Load.Ready(all.distinctBy { it.slug }) // drop titles that appear on more than one page
            } catch (e: CancellationException) {
                // Rethrown so that cancelling viewModelScope ends the job instead of showing a
                // failure.
                throw e
            } catch (e: Exception) {
                if (!refreshing) _state.value = Load.Failed(e.userMessage())
            }
        }
    }
}
