/*
 * Checks the My List screen against a stubbed favorites endpoint that splits three cards over two
 * pages, chosen by the page query parameter. Signed out, the screen offers sign-in and never asks
 * for favorites. Signed in, it requests page 1 and then page 2 and shows all the cards together in
 * one grid.
 */
package net.draretec.tv.ui.mylist

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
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
import net.draretec.tv.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class MyListTest {
    /**
     * Page 1 answers with two cards. Any other page answers with the last card, as the final page.
     */
    private val api = TestApi()
        .json("GET home", HOME)
        .on("GET favorites") { r ->
            if (r.requestUrl!!.queryParameter("page") == "1") json(page(listOf(card("alpha"), card("bravo")), 1, 2))
            else json(page(listOf(card("charlie")), 2, 2))
        }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(api).around(compose)

    @Test
    fun signedOutItAsksToSignIn() {
        compose.waitForText("New on DrareTec")
        compose.onNodeWithText("My List").performClick()
        compose.waitForText("Your list lives in your account")
        // The screen's button; the top bar's "Sign in" comes after it.
        compose.onAllNodesWithText("Sign in").onFirst().performClick()
        compose.waitForText("Choose how you want to sign in to your account")
        // An empty list of recorded requests shows that favorites were never asked for while
        // signed out.
        assertEquals(emptyList<String>(), api.requests("GET favorites"))
    }

    @Test
    fun signedInItShowsEveryPageInOneGrid() {
        // Signs the session in directly before the screen loads, skipping the sign-in screens.
        ApplicationProvider.getApplicationContext<DrareTecApp>().container.session.signIn("t")
        compose.waitForText("New on DrareTec")
        compose.onNodeWithText("My List").performClick()
        // The last card only exists once the second page has arrived, so waiting on it covers both
        // pages.
        compose.waitForText("Charlie")
        compose.onNodeWithText("Alpha").assertExists()
        compose.onNodeWithText("Bravo").assertExists()
        // Requests are recorded as method plus path and query, in order, so this also checks that
        // page 1 goes first.
        assertEquals(listOf("GET favorites?page=1", "GET favorites?page=2"), api.requests("GET favorites"))
    }
}
