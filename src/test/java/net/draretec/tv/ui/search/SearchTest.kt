/*
 * Checks search against a stub that finds one card for "orb" and nothing for any other query. The
 * screen test types on the on-screen keys and expects a single request once typing pauses. The
 * view-model test drives SearchViewModel directly, checking that clearing the query and entering
 * blank input reset state without sending any request.
 */
package net.draretec.tv.ui.search

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import net.draretec.tv.DrareTecApp
import net.draretec.tv.HOME
import net.draretec.tv.MainActivity
import net.draretec.tv.TestApi
import net.draretec.tv.card
import net.draretec.tv.json
import net.draretec.tv.page
import net.draretec.tv.waitFor
import net.draretec.tv.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class SearchTest {
    private val api = TestApi()
        .json("GET home", HOME)
        .on("GET search") { r ->
            json(page(if (r.requestUrl!!.queryParameter("q") == "orb") listOf(card("orbit")) else emptyList()))
        }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(api).around(compose)

    @Test
    fun typingSearchesOnceItPausesAndSaysWhenNothingMatches() {
        compose.waitForText("New on DrareTec")
        compose.onNodeWithText("Search").performClick()
        compose.waitForText("Search DrareTec")
        listOf("o", "r", "b").forEach { compose.onNodeWithText(it).performClick() }
        compose.waitForText("Orbit")
        // Three quick key presses produce one request, for the full query and its first page.
        assertEquals(listOf("GET search?q=orb&page=1"), api.requests("GET search"))

        compose.onNodeWithText("x").performClick()
        // Adding x searches "orbx", and the stub answers that with an empty page.
        compose.waitForText("No matches for \"orbx\"")
    }

    @Test
    fun blankInputClearsTheResultsWithoutSearching() {
        // A view model built straight on the container's api, with no screen attached.
        val model = SearchViewModel(ApplicationProvider.getApplicationContext<DrareTecApp>().container.api)
        model.type("orb")
        compose.waitFor { model.state.value.searched == "orb" }
        model.clear()
        // clear returns the state to its defaults, dropping the earlier results.
        assertEquals(SearchViewModel.State(), model.state.value)

        // Two spaces are kept as the query, but after 800 ms nothing has been searched, and every
        // other field stays at its default.
        model.type("  ")
        val settled = System.currentTimeMillis() + 800
        compose.waitFor { System.currentTimeMillis() > settled }
        assertEquals(SearchViewModel.State(query = "  "), model.state.value)
        // The only request is still the one for "orb".
        assertEquals(listOf("GET search?q=orb&page=1"), api.requests("GET search"))
    }
}
