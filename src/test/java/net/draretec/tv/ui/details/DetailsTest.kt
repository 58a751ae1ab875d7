/*
 * Tests DetailsScreen in a plain ComponentActivity, given the app container and a test-owned
 * ViewModelStore, against a mock API holding one two-season series. It checks the header, resume
 * label, season picker, an opened comment and related titles. It also checks that My List asks for
 * sign-in before touching the server, and two pure helpers, playLabel and metaParts.
 */
package net.draretec.tv.ui.details

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import net.draretec.tv.DrareTecApp
import net.draretec.tv.LocalContainer
import net.draretec.tv.TestApi
import net.draretec.tv.card
import net.draretec.tv.data.api.EpisodeRef
import net.draretec.tv.data.api.TitleCard
import net.draretec.tv.data.api.TitleDetails
import net.draretec.tv.data.api.WatchItem
import net.draretec.tv.ui.Load
import net.draretec.tv.waitFor
import net.draretec.tv.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * The label's season is id / 10, so id 21 gives S2E1 and id 11 gives S1E1; the ids below are
 * chosen to fit that.
 */
private fun episode(id: Int, n: Int, name: String) = """{"id":$id,"number":$n,"name":"$name","label":"S${id / 10}E$n"}"""

/** A two-season series whose progress is in season 2, with a comment and a related title. */
private val TITLE = """{"title":{"id":5,"slug":"harbor","type":"series","title":"Harbor Lights","year":2019,"year_end":2022,
 "age":" ","duration_seconds":0,"air_status":"Ended","plot":"Night shifts by the sea.","cast":[{"name":"Delia Ash"}],"creators":["Ike Morrow"],"stream":true},
 "seasons":[{"id":1,"number":1,"episodes":[${episode(11, 1, "Low Tide")}]},{"id":2,"number":2,"episodes":[${episode(21, 1, "High Water")},${episode(22, 2, "Undertow")}]}],
 "progress":{"id":3,"title":${card("harbor", "Harbor Lights", "series")},"episode":{"id":21,"label":"S2E1"},"position":60},
 "comments":[{"id":1,"name":"Rowan","rating":4,"body":"Slow start, great finish."}],"comments_count":1,
 "related":[${card("meadow", "Meadow")}]}"""

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class DetailsTest {
    /**
     * Only the title and its favourite toggle are routed; anything else the screen requests gets
     * TestApi's 404 answer.
     */
    private val api = TestApi()
        .json("GET titles/harbor", TITLE)
        .json("POST titles/harbor/favorite", """{"favorite":true}""")
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(api).around(compose)

    /**
     * Kept by the test so that the screen's DetailsViewModel can be fetched from the same store
     * later.
     */
    private val store = ViewModelStore()
    private val opened = mutableListOf<String>()
    private var signIns = 0

    /**
     * The screen gets the app's real container, whose API reaches the mock server's port, and the
     * test's store as view-model owner. Its callbacks only record what they are asked to do.
     */
    private fun show() = compose.setContent {
        val owner = object : ViewModelStoreOwner { override val viewModelStore = store }
        CompositionLocalProvider(
            LocalContainer provides ApplicationProvider.getApplicationContext<DrareTecApp>().container,
            LocalViewModelStoreOwner provides owner,
        ) {
            DetailsScreen("harbor", onPlay = {}, onOpenTitle = { opened += it }, onSignIn = { signIns++ }, onBack = {})
        }
    }

    @Test
    fun showsTheTitleItsSeasonsCommentsAndRelated() {
        show()
        compose.waitForText("Night shifts by the sea.")
        // Parts are joined with two spaces around a dot, and the year span comes from year and
        // year_end.
        compose.onNodeWithText("2019 \u2013 2022  ·  Series  ·  Ended").assertExists()
        // Progress sits on episode 21, so the button offers to resume S2E1 rather than to play.
        compose.onNodeWithText("Resume S2E1").assertExists()
        // The season holding the episode in progress opens first; the picker switches the row.
        compose.onNodeWithText("2. Undertow").assertExists()
        compose.onAllNodesWithText("Season 1")[0].performClick()
        compose.waitForText("1. Low Tide")
        compose.onAllNodesWithText("2. Undertow").assertCountEquals(0)

        // The scrollable node is singled out as the one holding the plot, so scrolling moves the
        // details column rather than a row.
        val list = compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("Night shifts by the sea.")))
        list.performScrollToNode(hasText("Slow start, great finish."))
        compose.onNodeWithText("Slow start, great finish.").performClick()
        compose.waitFor { compose.onAllNodesWithText("Back to close", substring = true).fetchSemanticsNodes().isNotEmpty() }
        androidx.test.espresso.Espresso.pressBack()
        compose.waitFor { compose.onAllNodesWithText("Back to close", substring = true).fetchSemanticsNodes().isEmpty() }

        list.performScrollToNode(hasText("Meadow"))
        compose.onNodeWithText("Meadow").performClick()
        assertEquals(listOf("meadow"), opened)
    }

    @Test
    fun myListAsksToSignInThenFollowsTheServer() {
        show()
        compose.waitForText("My List")
        compose.onNodeWithText("My List").performClick()
        // While signed out, the click only calls onSignIn, and no favourite request reaches the
        // server.
        assertEquals(1, signIns)
        assertEquals(0, api.requests("POST titles/harbor/favorite").size)

        ApplicationProvider.getApplicationContext<DrareTecApp>().container.session.signIn("t")
        compose.onNodeWithText("My List").performClick()
        // On the shared store, ViewModelProvider returns the screen's existing model instead of
        // creating a new one.
        val model = ViewModelProvider.create(store)[DetailsViewModel::class]
        // The cast fails unless the state is Ready; favorite turns true once the server's answer
        // has been applied.
        compose.waitFor { (model.state.value as Load.Ready).value.favorite }
        assertEquals(1, api.requests("POST titles/harbor/favorite").size)
    }

    @Test
    fun playLabelFollowsTheProgress() {
        val card = TitleCard(1, "x", "series", "X")
        val episode = EpisodeRef(9, "S1E2")
        // Null progress gives Play. An episode gives Resume with its label, or Next episode once
        // completed. Completed without an episode gives Play again, and neither gives plain
        // Resume.
        assertEquals("Play", playLabel(null))
        assertEquals("Resume S1E2", playLabel(WatchItem(1, card, episode)))
        assertEquals("Next episode", playLabel(WatchItem(1, card, episode, completed = true)))
        assertEquals("Play again", playLabel(WatchItem(1, card, completed = true)))
        assertEquals("Resume", playLabel(WatchItem(1, card)))
    }

    @Test
    fun metaPartsSkipWhatIsMissing() {
        // Age is empty, duration is zero and coming soon is off, so only year and type remain; an
        // equal year and year_end show as a single year.
        val movie = TitleDetails(1, "m", "movie", "M", year = 2020, yearEnd = 2020, age = "", durationSeconds = 0)
        assertEquals(listOf("2020", "Movie"), metaParts(movie))
        // 3725 s is 1 h 2 m 5 s and shows as 1h 2m. Coming soon is listed, while the air status
        // Ended is left out even though it was set.
        assertEquals(
            listOf("2020", "Movie", "13+", "1h 2m", "Coming soon"),
            metaParts(movie.copy(age = "13+", durationSeconds = 3725, comingSoon = true, airStatus = "Ended")),
        )
    }
}
