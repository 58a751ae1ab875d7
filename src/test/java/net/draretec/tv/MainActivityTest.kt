/*
 * Starts MainActivity against a mock API that answers only the home and app-version requests. It
 * then checks that home shows its rows, that focus and the preview settle on the continue-watching
 * card, and that the update notice appears and closes with its OK button.
 */
package net.draretec.tv

import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class MainActivityTest {
    /**
     * This test expects version code 4 in the GET app answer to bring up the update notice.
     */
    private val api = TestApi()
        .json("GET home", HOME)
        .json("GET app", """{"version":"1.3.0","version_code":4,"url":"https://get.example/tv"}""")
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The API rule is the outer one, so the server is already listening when the activity starts
     * and makes its first requests.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(api).around(compose)

    @Test
    fun startsOnHomeWithItsRowsAndTheUpdateNotice() {
        compose.waitForText("New on DrareTec")
        compose.onNodeWithText("Continue watching").assertExists()
        // The first card takes focus and the preview follows it: the continue row's note.
        compose.waitFor { runCatching { compose.onNodeWithText("S1E2").assertExists() }.isSuccess }
        compose.onNode(hasText("Harbor Lights") and isFocused()).assertExists()

        compose.waitForText("A new version is available") // GET app answers on its own
        compose.onNodeWithText("get.example/tv").assertExists()
        compose.onNodeWithText("OK").assertIsFocused().performClick()
        compose.waitFor { compose.onAllNodesWithText("A new version is available").fetchSemanticsNodes().isEmpty() }
    }
}
