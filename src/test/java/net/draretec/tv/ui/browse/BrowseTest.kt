/*
 * Drives Browse in two ways. The first goes through MainActivity: it pages the movies tab, filters
 * by genre and returns home. The second uses a BrowseViewModel made directly, to check duplicate
 * dropping and where paging stops. GET titles answers from the query: genre drama gives one page;
 * otherwise page 1 of 2, then later pages that repeat bravo.
 */
package net.draretec.tv.ui.browse

import android.view.KeyEvent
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
import net.draretec.tv.focused
import net.draretec.tv.json
import net.draretec.tv.page
import net.draretec.tv.press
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
class BrowseTest {
    /**
     * Home's empty row gets one card, zest, so the down presses have a card to land on in the last
     * row.
     */
    private val api = TestApi()
        .json("GET home", HOME.replace(""""items":[]""", """"items":[${card("zest")}]"""))
        .json("GET genres", """{"genres":[{"slug":"drama","name":"Drama"}]}""")
        .on("GET titles") { r ->
            val at = r.requestUrl!!.queryParameter("page")!!.toInt()
            when {
                r.requestUrl!!.queryParameter("genre") == "drama" -> json(page(listOf(card("delta"))))
                // Page 1 reports last_page 2; any other page number gets bravo again plus charlie,
                // with that number as current_page.
                at == 1 -> json(page(listOf(card("alpha"), card("bravo")), 1, 2))
                else -> json(page(listOf(card("bravo"), card("charlie")), at, 2))
            }
        }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(api).around(compose)

    @Test
    fun moviesPageOnAndFilterByGenreAndBackReturnsToAFreshHome() {
        compose.waitFor { compose.focused("Harbor Lights") }
        compose.mainClock.advanceTimeBy(600) // Home lets go of the first card
        // Home scrolls down to its last row before leaving.
        repeat(2) { compose.press(KeyEvent.KEYCODE_DPAD_DOWN) }
        compose.waitFor { compose.focused("Zest") }

        compose.onNodeWithText("Movies").performClick()
        compose.waitForText("Charlie")
        compose.onNodeWithText("Alpha").assertExists()
        compose.waitForText("Drama") // the chips come with GET genres, beside the pages
        compose.onNodeWithText("Drama").performClick()
        compose.waitForText("Delta")
        compose.onNodeWithText("Alpha").assertDoesNotExist()
        // Page 2 is fetched without any scrolling here, and the genre filter starts over from page
        // 1, with the genre placed ahead of the page in the query.
        assertEquals(
            listOf("GET titles?type=movie&page=1", "GET titles?type=movie&page=2", "GET titles?type=movie&genre=drama&page=1"),
            api.requests("GET titles"),
        )

        compose.press(KeyEvent.KEYCODE_BACK)
        compose.waitFor { compose.focused("Harbor Lights") }
        compose.onNodeWithText("Continue watching").assertExists()
    }

    @Test
    fun repeatedSlugsAreDroppedAndPagingStopsAtTheLastPage() {
        // Built by hand on the container's API with type series, so the final check can expect
        // only its own two requests under GET titles.
        val model = BrowseViewModel(ApplicationProvider.getApplicationContext<DrareTecApp>().container.api, "series")
        compose.waitFor { !model.state.value.loading }
        model.loadMore()
        compose.waitFor { model.state.value.endReached }
        // Page 2 repeats bravo, which is kept once, leaving three slugs in page order.
        assertEquals(listOf("alpha", "bravo", "charlie"), model.state.value.items.map { it.slug })

        // A further loadMore after the end must send nothing. Half a second of real time passes,
        // so a stray request would still get recorded.
        model.loadMore()
        val settled = System.currentTimeMillis() + 500
        compose.waitFor { System.currentTimeMillis() > settled }
        assertEquals(listOf("GET titles?type=series&page=1", "GET titles?type=series&page=2"), api.requests("GET titles"))
    }
}
