/*
 * Tests the player's rules without a screen. It covers how VideoListener handles errors and the
 * end of playback, how qualities are picked from video tracks, when marker prompts appear, and how
 * D-pad keys are handled. Each is run against a real ExoPlayer or plain state holders. Rig builds
 * what the player screen would hand to VideoListener, while memberApi serves playback data and
 * records progress posts. Requests from the listener and view model complete asynchronously, so
 * until() spins the main looper until a condition holds, and a short sleep afterwards lets any
 * extra request arrive before counts are checked.
 */
package net.draretec.tv.ui.player

import android.os.Looper
import android.view.KeyEvent
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackGroup
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.Collections
import net.draretec.tv.DrareTecApp
import net.draretec.tv.data.api.Markers
import net.draretec.tv.data.api.Playback
import net.draretec.tv.data.api.PlayingEpisode
import net.draretec.tv.data.api.Source
import net.draretec.tv.data.api.TitleRef
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PlayerRulesTest {
    /**
     * Synchronized, because the API handler appends here while the test reads.
     */
    private val progress: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /**
     * memberApi is itself the rule, and it records progress bodies into the list above.
     */
    @get:Rule val api = memberApi(progress)

    private val app = ApplicationProvider.getApplicationContext<DrareTecApp>()
    /**
     * Sources are ordered main then backup, so a failing source has one to fall back to. next = 12
     * lets the end go on to another episode.
     */
    private val playback = Playback(
        title = TitleRef(7, "harbor", "series", "Harbor Lights"),
        playable = true,
        episode = PlayingEpisode(11, "S1E1", number = 1),
        sources = listOf(Source(101, "$MEDIA/main.m3u8", "hls", "Main"), Source(102, "$MEDIA/backup.mp4", "mp4", "Backup")),
        next = 12,
    )

    /** A player's listener, its state and a view model, as the screen wires them. */
    private inner class Rig(val playback: Playback) {
        // The media never answers, so the player holds the 600 s start position set here. Saved
        // progress reports that position.
        val exo = ExoPlayer.Builder(app).build().apply { setMediaItem(MediaItem.fromUri("$MEDIA/main.m3u8"), 600_000) }
        val vm = PlayerViewModel(app.container.api, "harbor", 11, app.container.appScope)
        val failure = mutableStateOf<String?>(null)
        val sourceIndex = mutableIntStateOf(0)
        // Shared by the listener and PlayerDisposable, so disposing can see whether the end was
        // already handled.
        val finished = BooleanArray(1)
        // Set by the close callback, the last argument below.
        var left = false
        // The unnamed arrays and states are handed over as the screen would hand them, and nothing
        // in this class reads them back.
        val listener = VideoListener(
            playback, vm, failure, sourceIndex, exo, BooleanArray(1), app.container.playerSettings, BooleanArray(1),
            mutableStateOf(emptyList()), mutableStateOf(null), mutableIntStateOf(0), finished, mutableStateOf({ left = true }),
        )
    }

    private fun until(condition: () -> Boolean) {
        // Gives up after 8 s of wall time. Each round idles the Robolectric main looper to run
        // posted work, then sleeps 20 ms so background threads can move on.
        val end = System.currentTimeMillis() + 8_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun aFailingSourceIsReportedAndTheNextTriedTheLastStops() {
        val rig = Rig(playback)
        // A lost connection is no fault of the source: nothing reported, the same source kept.
        rig.listener.onPlayerError(PlaybackException("down", null, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED))
        // The failure text is still set for the screen to show.
        assertEquals("The internet connection was lost.", rig.failure.value)
        assertEquals(0, rig.sourceIndex.intValue)
        // Cleared, so the checks below see only what the listener writes later.
        rig.failure.value = null

        // A bad HTTP status counts against the source: the index moves to the backup, and no
        // failure is shown yet.
        rig.listener.onPlayerError(PlaybackException("bad", null, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS))
        assertEquals(1, rig.sourceIndex.intValue)
        assertNull(rig.failure.value)
        // With no source after the backup, the index stays at 1 and the failure is shown.
        rig.listener.onPlayerError(PlaybackException("bad", null, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS))
        assertEquals(1, rig.sourceIndex.intValue)
        assertEquals("This video can't be played right now.", rig.failure.value)

        // Both sources are reported. Sorting allows the two posts to land in either order, and the
        // 200 ms sleep gives a third report time to appear.
        until { api.requests("POST video-sources").size >= 2 }
        Thread.sleep(200)
        assertEquals(
            listOf("POST video-sources/101/failed", "POST video-sources/102/failed"),
            api.requests("POST video-sources").sorted(),
        )
    }

    @Test
    fun theEndIsSavedCompletedOnceThenPlaysTheNextEpisodeOrCloses() {
        val series = Rig(playback)
        series.listener.onPlaybackStateChanged(Player.STATE_ENDED)
        // With next = 12, the end loads episode 12's playback into the view model instead of
        // closing.
        until { (series.vm.state.value as? PlayerState.Ready)?.playback?.episode?.id == 12 }
        assertFalse(series.left)

        val last = Rig(playback.copy(next = null))
        last.listener.onPlaybackStateChanged(Player.STATE_ENDED)
        // With next null, the end calls the close callback right away.
        assertTrue(last.left)
        // Leaving after the end saves nothing more.
        PlayerDisposable(last.exo, last.listener, last.finished, last.playback, last.vm, last.sourceIndex).dispose()
        // Exactly two saves, one for each rig's end, both at the 600 s start position and marked
        // completed.
        until { progress.size >= 2 }
        Thread.sleep(200)
        assertEquals(2, progress.size)
        progress.forEach { assertTrue(it, it.contains(""""position":600""") && it.contains(""""completed":true""")) }
        series.exo.release()
    }

    @Test
    fun qualitiesComeFromTheSupportedVideoTracksHighestFirst() {
        // An H.264 format with only its size and peak bitrate set.
        fun video(width: Int, height: Int, bitrate: Int) = Format.Builder()
            .setSampleMimeType(MimeTypes.VIDEO_H264).setWidth(width).setHeight(height).setPeakBitrate(bitrate).build()
        // Every track gets the same support level, and none is marked selected.
        fun group(vararg formats: Format, support: Int = C.FORMAT_HANDLED) =
            Tracks.Group(TrackGroup(*formats), true, IntArray(formats.size) { support }, BooleanArray(formats.size))
        val main = group(video(1920, 1080, 5_000_000), video(1280, 720, 3_000_000), video(854, 480, 1_000_000))
        // The same rung at a higher bitrate wins; an unsized rung goes by its bitrate.
        val richer = group(video(1280, 720, 4_000_000), video(Format.NO_VALUE, Format.NO_VALUE, 2_500_000))
        // This group's only track is unsupported, so it must not appear in the result.
        val unsupported = group(video(640, 360, 500_000), support = C.FORMAT_UNSUPPORTED_SUBTYPE)

        val qualities = videoQualities(Tracks(listOf(main, richer, unsupported)))
        // Sized rungs come highest first, and the unsized track, labelled by its bitrate, comes
        // last.
        assertEquals(listOf("1080p", "720p", "480p", "2.5 Mbps"), qualities.map { it.label })
        // The 720p entry points at the richer group, because its 4 Mbps beats main's 3 Mbps.
        assertSame(richer.mediaTrackGroup, qualities[1].group)

        // 900 lies 180 away from both 720 and 1080, and this tie resolves to 720p.
        assertEquals("720p", qualities.closestTo(900)?.label)
        // 240 is nearest to 480 among the sized rungs.
        assertEquals("480p", qualities.closestTo(240)?.label)
        // A request for 0 lines matches nothing.
        assertNull(qualities.closestTo(0))
        // With only one quality in the list, even an exact match gives null.
        assertNull(qualities.take(1).closestTo(1080))

        // 1920x800 is counted as 1080 lines, and 1280x700 as 720. A square 1000x1000 keeps its own
        // 1000, and 0x0 gives 0.
        assertEquals(1080, qualityLines(1920, 800))
        assertEquals(720, qualityLines(1280, 700))
        assertEquals(1000, qualityLines(1000, 1000))
        assertEquals(0, qualityLines(0, 0))
    }

    @Test
    fun theMarkersPromptAtThePosition() {
        // Markers are in seconds and positions in milliseconds. The intro spans 60 to 120 s, the
        // recap 5 to 50 s, and the end is at 1300 s.
        val markers = Markers(intro = listOf(60, 120), previously = listOf(5, 50), end = 1300)
        // 30 s falls inside the recap span, so the prompt skips to its end at 50 s.
        assertEquals(Prompt.Skip("Skip recap", 50_000), promptAt(markers, 30_000, hasNext = true))
        // At 60 s, the intro's start counts as inside the span.
        assertEquals(Prompt.Skip("Skip intro", 120_000), promptAt(markers, 60_000, hasNext = true))
        // At 120 s, the intro's end does not count as inside the span.
        assertEquals(Prompt.None, promptAt(markers, 120_000, hasNext = true))
        // At the end marker, the prompt offers the next episode only when there is one.
        assertEquals(Prompt.Next, promptAt(markers, 1_300_000, hasNext = true))
        assertEquals(Prompt.None, promptAt(markers, 1_300_000, hasNext = false))
        // Default markers never prompt.
        assertEquals(Prompt.None, promptAt(Markers(), 30_000, hasNext = true))
    }

    @Test
    fun dpadSeeksWithAHintAndCentreActsOnThePrompt() {
        // Starts at 60 s. The media never answers, so seeks move the position without any loading.
        val exo = ExoPlayer.Builder(app).build().apply { setMediaItem(MediaItem.fromUri("$MEDIA/main.m3u8"), 60_000) }
        val swallowed = IntArray(1)
        val failure = mutableStateOf<String?>(null)
        val prompt = mutableStateOf<Prompt>(Prompt.None)
        val position = mutableLongStateOf(0)
        val hint = mutableStateOf<String?>(null)
        val count = mutableIntStateOf(0)
        // Every call passes the same state holders, so the count and hint carry over between
        // presses as they do on screen.
        fun key(action: Int, code: Int) =
            onKey(swallowed, exo, mutableStateOf(null), failure, prompt, position, hint, count, KeyEvent(action, code))

        // From 60 s, each right press jumps 10 s, landing at 90 s. The hint shows the running
        // total and the new time.
        repeat(3) { assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)) }
        assertEquals(90_000L, exo.currentPosition)
        assertEquals(90_000L, position.longValue)
        assertEquals("+30s  ·  1:30", hint.value)
        // The key-up of a handled key is swallowed, once.
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertFalse(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT))
        // Turning round starts the count again.
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
        assertEquals("-10s  ·  1:20", hint.value)

        // Centre with no prompt is left for others to handle.
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        prompt.value = Prompt.Skip("Skip intro", 120_000)
        // With a skip prompt showing, centre seeks to the prompt's target.
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        assertEquals(120_000L, exo.currentPosition)

        failure.value = "The internet connection was lost."
        // While a failure is shown, the D-pad is not used for seeking.
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        exo.release()
    }
}
