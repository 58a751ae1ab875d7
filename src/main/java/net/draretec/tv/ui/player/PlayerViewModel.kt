package net.draretec.tv.ui.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import net.draretec.tv.data.api.DrareTecApi
import net.draretec.tv.data.api.ProgressRequest
import net.draretec.tv.ui.userMessage
import retrofit2.HttpException

private const val STOPPED = "Can't play this title"

/**
 * Loads one title's playback and reports on it. Reports go out on [appScope], so they are sent
 * even when the player has closed.
 */
class PlayerViewModel(
    private val api: DrareTecApi,
    private val slug: String,
    initialEpisode: Int?,
    private val appScope: CoroutineScope,
) : ViewModel() {

    private val _state = MutableStateFlow<PlayerState>(PlayerState.Loading)
    val state: StateFlow<PlayerState> = _state.asStateFlow()

    /** The episode last asked for, which retry asks for again. */
    private var episode = initialEpisode
    private var job: Job? = null

    init {
        load(initialEpisode)
    }

    /** Loads the playback of [episode] (null: the title's own choice), replacing any load running. */
    fun load(episode: Int?) {
        this.episode = episode
        job?.cancel()
        _state.value = PlayerState.Loading
        job = viewModelScope.launch {
            _state.value = try {
                val playback = api.playback(slug, episode)
                when {
                    playback.playable -> PlayerState.Ready(playback)
                    // Not playable for an account that can't watch: a membership is what's missing.
                    !api.me().user.canWatch -> PlayerState.NeedsMembership
                    else -> PlayerState.Stopped(STOPPED, "This title can't be played here.")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (e is HttpException && e.code() == 402) {
                    PlayerState.NeedsMembership
                } else {
                    // A lost connection or a server fault may pass; a refusal won't.
                    PlayerState.Stopped(STOPPED, e.userMessage(), canRetry = e is IOException || (e is HttpException && e.code() >= 500))
                }
            }
        }
    }

    fun retry() = load(episode)

    /** Marks a source as failed. */
    fun reportFailed(id: Int) {
        appScope.launch { runCatching { api.reportSourceFailed(id) }.onFailure { it.userMessage() } }
    }

    fun saveProgress(request: ProgressRequest) {
        appScope.launch { runCatching { api.saveProgress(request) }.onFailure { it.userMessage() } }
    }
}
