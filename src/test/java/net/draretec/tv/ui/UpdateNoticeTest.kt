/*
 * Checks that when GET app reports version 1.2.0 with code 3, the update notice stays hidden.
 * Before asserting, it waits for home to show, for the version request to go out, and for some app
 * time to pass.
 */
package net.draretec.tv.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import net.draretec.tv.HOME
import net.draretec.tv.MainActivity
import net.draretec.tv.TestApi
import net.draretec.tv.waitFor
import net.draretec.tv.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class UpdateNoticeTest {
    private val api = TestApi()
        .json("GET home", HOME)
        .json("GET app", """{"version":"1.2.0","version_code":3,"url":"https://get.example/tv"}""")
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(api).around(compose)

    @Test
    fun noNoticeWhenTheServerHasThisVersion() {
        compose.waitForText("New on DrareTec")
        // Waiting for the request itself keeps the pause below from running out before GET app was
        // even sent.
        compose.waitFor { api.requests("GET app").isNotEmpty() }
        var steps = 0
        // Twenty failed checks each advance both clocks by 50 ms, so the reply gets about a second
        // of app time before the assertion.
        compose.waitFor { ++steps > 20 } // lets the answer come back and be shown, were it shown
        compose.onNodeWithText("A new version is available").assertDoesNotExist()
    }
}
