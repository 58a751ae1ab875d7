/*
 * Starts the app already signed in and opens Account to check the profile of a user without a
 * membership. It then signs out and checks that the stored token is gone, that the logout call
 * still carried it, and that the UI falls back to its signed-out state.
 */
package net.draretec.tv.ui.account

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import net.draretec.tv.DrareTecApp
import net.draretec.tv.HOME
import net.draretec.tv.MainActivity
import net.draretec.tv.TestApi
import net.draretec.tv.json
import net.draretec.tv.user
import net.draretec.tv.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class AccountTest {
    /**
     * Volatile because the mock server's dispatcher thread writes it while the test thread reads
     * it.
     */
    @Volatile private var logoutAuth: String? = null
    /**
     * TestApi signs in with token "t" in its before step, which runs ahead of the activity because
     * this rule is the outer one.
     */
    private val api = TestApi(token = "t")
        .json("GET home", HOME)
        .json("GET me", """{"user":${user()}}""")
        // Revoking is best effort: a failing logout still signs out here.
        .on("POST logout") { logoutAuth = it.getHeader("Authorization"); json("""{"message":"down"}""", 500) }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(api).around(compose)

    @Test
    fun showsTheProfileAndSignsOut() {
        compose.waitForText("New on DrareTec")
        compose.onNodeWithText("Account").performClick()
        compose.waitForText("Ada Viewer")
        compose.onNodeWithText("ada@example.com").assertExists()
        // user() defaults to no premium and no plans URL, which these two lines expect to show as
        // no membership and an offer to get one.
        compose.onNodeWithText("No active membership").assertExists()
        compose.onNodeWithText("Get a membership").assertExists()

        compose.onNodeWithText("Sign out").performClick()
        compose.waitForText("Sign in to DrareTec")
        // The logout request went out while the token was still held, even though its 500 answer
        // did not stop the sign-out.
        assertEquals("Bearer t", logoutAuth)
        assertNull(ApplicationProvider.getApplicationContext<DrareTecApp>().container.session.token.value)
        // The top bar's tab and the screen's button.
        compose.onAllNodesWithText("Sign in").assertCountEquals(2)
        compose.onNodeWithText("Account").assertDoesNotExist()
    }
}
