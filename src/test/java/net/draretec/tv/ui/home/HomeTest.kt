/*
 * Drives the home screen through a stubbed API on a simulated TV display. HomeTest serves a feed
 * with two continue-watching entries and two rows, one of them empty, then walks the D-pad across
 * cards to check that the preview follows focus and that focus comes back after leaving a title.
 * HomeFailureTest starts with a 503 and checks the error screen's retry. In both classes the API
 * rule wraps the compose rule, so the stubs are in place before the activity launches. Each step
 * waits on focus or text, because loading and focus changes happen asynchronously.
 */
package net.draretec.tv.ui.home

import android.view.KeyEvent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import net.draretec.tv.HOME
import net.draretec.tv.MainActivity
import net.draretec.tv.TestApi
import net.draretec.tv.card
import net.draretec.tv.focused
import net.draretec.tv.press
import net.draretec.tv.waitFor
import net.draretec.tv.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * The first continue entry carries a percent, and the second is flagged up_next. The "empty" row
 * has no items, and the tests expect it not to render at all.
 */
private val HOME_UP_NEXT = """{"continue":[
 {"id":7,"title":${card("harbor", "Harbor Lights", "series")},"episode":{"id":12,"label":"S1E2"},"percent":40},
 {"id":8,"title":${card("dune", "Dune", "series")},"episode":{"id":20,"label":"S2E1"},"up_next":true}],
 "rows":[{"id":"new","title":"New on DrareTec","items":[${card("orbit")},${card("meadow")}]},{"id":"empty","title":"Nothing","items":[]}]}"""

/**
 * A 960x540 dp landscape television configuration at mdpi, the layout that the D-pad paths below
 * are written for.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class HomeTest {
    private val api = TestApi().json("GET home", HOME_UP_NEXT)
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * outerRule starts the API before the activity rule starts and stops it after the activity
     * rule has finished.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(api).around(compose)

    /** Waits for Home to land on its first card and to let go of it (focusOnAppear re-claims it for a moment). */
    private fun awaitFirstCard() {
        compose.waitFor { compose.focused("Harbor Lights") }
        // Moves the compose clock 600 ms on, so the brief re-claim of focus is over before any key
        // is pressed.
        compose.mainClock.advanceTimeBy(600)
    }

    @Test
    fun rowsShowAndThePreviewFollowsTheFocusedCard() {
        awaitFirstCard()
        // "S1E2" is the first continue entry's label, so the preview is showing the focused first
        // card.
        compose.onNodeWithText("S1E2").assertExists()
        // A row with no items is left out entirely, title included.
        compose.onNodeWithText("Nothing").assertDoesNotExist()

        compose.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        // For an up_next entry, the preview joins "Up next" and the episode label with a spaced
        // middle dot.
        compose.waitForText("Up next  ·  S2E1")
        compose.press(KeyEvent.KEYCODE_DPAD_DOWN)
        // Down from the second continue card lands on the next row's second card, Meadow, not on
        // its first card.
        compose.waitFor { compose.focused("Meadow") }
        // The preview's description follows focus into the new row.
        compose.waitForText("About Meadow.")
    }

    @Test
    fun backFromATitleRefocusesItsCardAndAFailedRefreshKeepsTheRows() {
        awaitFirstCard()
        compose.press(KeyEvent.KEYCODE_DPAD_DOWN)
        compose.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        compose.waitFor { compose.focused("Meadow") }
        // Centre opens the title. The test only needs to reach some screen other than Home, and
        // this one ends at its error text.
        compose.press(KeyEvent.KEYCODE_DPAD_CENTER)
        compose.waitForText("Couldn't open this title")

        // Home reloads when it starts again; this time the server fails.
        val loads = api.requests("GET home").size
        // The home request count is taken first so that the wait below can tell a reload from the
        // first load. The stub is switched to a 503 before Back, so the reload fails.
        api.json("GET home", """{"message":"down"}""", 503)
        compose.press(KeyEvent.KEYCODE_BACK)
        // Both must hold: Home was asked again, and focus went back to the card that was opened.
        compose.waitFor { api.requests("GET home").size > loads && compose.focused("Meadow") }
        // Waits 600 ms of wall time, so a late error message or focus change would have had time
        // to appear before the checks.
        val settled = System.currentTimeMillis() + 600
        compose.waitFor { System.currentTimeMillis() > settled }
        // The failed refresh keeps the rows that were already loaded and their focus, with no
        // error screen.
        compose.onNodeWithText("Couldn't load DrareTec").assertDoesNotExist()
        compose.onNode(hasText("Meadow") and isFocused()).assertExists()
    }
}

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class HomeFailureTest {
    /**
     * The first home request fails with a 503, so the activity opens on the error screen.
     */
    private val api = TestApi().json("GET home", """{"message":"down"}""", 503)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(api).around(compose)

    @Test
    fun aFailureOffersTryAgainWhichReloads() {
        compose.waitForText("Couldn't load DrareTec")
        // The message carries the HTTP status taken from the response.
        compose.onNodeWithText("DrareTec answered with an error (503). Please try again.").assertExists()

        // The stub is switched before retrying, so the reload gets the full feed.
        api.json("GET home", HOME)
        // The retry button takes focus by itself, so centre acts on it.
        compose.waitFor { compose.focused("Try again") }
        compose.press(KeyEvent.KEYCODE_DPAD_CENTER)
        compose.waitForText("New on DrareTec")
    }
}
