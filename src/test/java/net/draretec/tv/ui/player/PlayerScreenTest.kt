/*
 * Runs the real PlayerScreen in a bare ComponentActivity, with the app's container supplied
 * through LocalContainer, against memberApi. The player is a View found by walking the window's
 * view tree, and its ExoPlayer is reached through the ForwardingPlayer that wraps it. One test
 * goes through resuming, D-pad seeking, the quality and episode panels, and Back handling,
 * checking the progress saved whenever an episode's player is let go. The other test checks that a
 * 402 answer leads to onSubscribe.
 */
package net.draretec.tv.ui.player

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import androidx.media3.common.ForwardingPlayer
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.Collections
import net.draretec.tv.API_PORT
import net.draretec.tv.DrareTecApp
import net.draretec.tv.LocalContainer
import net.draretec.tv.TestApi
import net.draretec.tv.json
import net.draretec.tv.press
import net.draretec.tv.ui.theme.DrareTecTheme
import net.draretec.tv.waitFor
import net.draretec.tv.waitForText
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * Media is served by the same mock server as the API, under /media.
 */
val MEDIA = "http://127.0.0.1:$API_PORT/media"

/** A member's playback of Harbor Lights' episode [episode] (11 or 12), from the resume point 95 s. */
fun playbackJson(episode: Int, next: Int? = 12) = """{
 "title":{"id":7,"slug":"harbor","type":"series","title":"Harbor Lights"},"playable":true,
 "episode":{"id":$episode,"label":"S1E${episode - 10}","number":${episode - 10},"season":1},
 "sources":[{"id":101,"url":"$MEDIA/main.m3u8","type":"hls","label":"Main"},
  {"id":102,"url":"$MEDIA/backup.mp4","type":"mp4","label":"Backup"}],
 "subtitles":[{"id":1,"src":"$MEDIA/en.vtt","lang":"en","label":"English"}],
 "resume":95,"next":$next,
 "episodes":[{"id":11,"season":1,"number":1,"name":"Pilot","label":"E1"},
  {"id":12,"season":1,"number":2,"name":"The Tide","label":"E2"}]}"""

/** The API of a signed-in member; media never answers, so the player stays where it was put. */
fun memberApi(progress: MutableList<String>) = TestApi(token = "member-token")
    .on("GET titles/harbor/playback") { json(playbackJson(it.requestUrl!!.queryParameter("episode")?.toInt() ?: 11)) }
    .json("GET titles/locked/playback", """{"message":"An active membership is needed to watch."}""", 402)
    .on("POST progress") { progress += it.body.readUtf8(); json("""{"id":1}""") }
    .on("POST video-sources/101/failed") { json("{}") }
    .on("POST video-sources/102/failed") { json("{}") }
    .apply {
        // Every media path gets a no-response socket policy. Requests hang, and the player never
        // loads data, so its position changes only through seeks.
        listOf("main.m3u8", "backup.mp4", "en.vtt").forEach {
            on("GET /media/$it") { MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE) }
        }
    }

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class PlayerScreenTest {
    /**
     * Synchronized, because the API handler appends here while the test reads.
     */
    private val progress: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val api = memberApi(progress)
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(api).around(compose)

    /**
     * Compose state, so setting it from onClose recomposes and removes PlayerScreen. That lets go
     * of its player and triggers the progress save.
     */
    private var closed by mutableStateOf(false)
    private var subscribed = false

    /**
     * Each call replaces the activity's whole content.
     */
    private fun show(slug: String, episode: Int?) = compose.setContent {
        CompositionLocalProvider(LocalContainer provides (compose.activity.application as DrareTecApp).container) {
            DrareTecTheme {
                if (!closed) PlayerScreen(slug, episode, onSubscribe = { subscribed = true }, onClose = { closed = true })
            }
        }
    }

    /**
     * Searches depth-first and returns the first TvPlayerView found, or null before the screen has
     * created one.
     */
    private fun View.playerView(): TvPlayerView? =
        this as? TvPlayerView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.playerView() }

    private fun playerView() = compose.activity.window.decorView.playerView()

    /**
     * Unwrapping the ForwardingPlayer gives the ExoPlayer, which holds the media item and
     * position.
     */
    private fun TvPlayerView.exo() = (player as ForwardingPlayer).wrappedPlayer as ExoPlayer

    private fun TvPlayerView.press(label: String) {
        // The controller must be showing for its buttons to be found. Buttons are matched by
        // content description, and single() fails when none or several match.
        showController()
        val found = ArrayList<View>()
        findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        found.single().performClick()
    }

    @Test
    fun playsAMembersEpisodeOffersItsPanelsAndSavesOnLeaving() {
        show("harbor", 11)
        // The media item is set only once the playback answer has arrived.
        compose.waitFor { playerView()?.exo()?.currentMediaItem != null }
        val view = playerView()!!
        val item = view.exo().currentMediaItem!!.localConfiguration!!
        assertEquals("$MEDIA/main.m3u8", item.uri.toString())
        assertEquals("$MEDIA/en.vtt", item.subtitleConfigurations.single().uri.toString())
        // 95 s is the resume point from playbackJson.
        assertEquals(95_000L, view.exo().currentPosition)
        // With the controller hidden, the player keeps the focus and the D-pad seeks: 10 s on.
        view.hideController()
        // Only with the controller fully hidden and focus on the view do D-pad keys reach the
        // seeking code.
        compose.waitFor { !view.isControllerFullyVisible && view.hasFocus() }
        compose.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        // One right press from 95 s lands at 105 s, and the hint shows +10s with the time 1:45.
        compose.waitForText("+10s  ·  1:45")
        assertEquals(105_000L, view.exo().currentPosition)

        view.press("Quality")
        // The quality panel lists Auto first, then each source by its label.
        compose.waitForText("Auto")
        compose.onNodeWithText("Main").assertExists()
        compose.onNodeWithText("Backup").assertExists()
        // Back closes the panel, not the player.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        // The panel is gone once no "Auto" node is left.
        compose.waitFor { compose.onAllNodesWithText("Auto").fetchSemanticsNodes().isEmpty() }
        assertFalse(closed)

        view.press("Episodes")
        compose.waitForText("The Tide")
        compose.onNodeWithText("The Tide").performClick()
        // A different TvPlayerView instance with an item shows that a new player was built for
        // episode 12.
        compose.waitFor { playerView().let { it != null && it !== view && it.exo().currentMediaItem != null } }
        assertTrue(api.requests("GET titles/harbor/playback?episode=12").isNotEmpty())
        // The first episode's player was let go, saving where it was.
        compose.waitFor { progress.size == 1 }
        // Episode 11's save reports 105 s, the position after the seek, in whole seconds.
        assertTrue(progress[0], progress[0].contains(""""episode_id":11""") && progress[0].contains(""""position":105"""))

        compose.activity.onBackPressedDispatcher.onBackPressed()
        // Closing saves episode 12 as well. It is not completed, because the media never played to
        // the end.
        compose.waitFor { closed && progress.size == 2 }
        assertTrue(progress[1], progress[1].contains(""""episode_id":12""") && progress[1].contains(""""completed":false"""))
    }

    @Test
    fun anAccountWithoutMembershipIsSentToSubscribe() {
        // "locked" answers with a 402, and the screen calls onSubscribe instead of playing.
        show("locked", null)
        compose.waitFor { subscribed }
    }
}
