/*
 * Checks the plans screen for a signed-in account whose membership is read from GET me, which the
 * screen requests again every 5 s. The tests swap the GET me stub between checks. Once an answer
 * says the account can watch, the screen moves on by itself. A failing check keeps the plans
 * already shown and shows no error.
 */
package net.draretec.tv.ui.subscribe

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import net.draretec.tv.HOME
import net.draretec.tv.MainActivity
import net.draretec.tv.TestApi
import net.draretec.tv.user
import net.draretec.tv.waitFor
import net.draretec.tv.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class SubscribeTest {
    /**
     * Starting with a token opens the app already signed in.
     */
    private val api = TestApi(token = "t").json("GET home", HOME)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(api).around(compose)

    /** Account tab, then "Get a membership". */
    private fun openSubscribe() {
        compose.waitForText("Account")
        compose.onNodeWithText("Account").performClick()
        compose.waitForText("Get a membership")
        compose.onNodeWithText("Get a membership").performClick()
        compose.waitForText("Choose your plan")
    }

    /** Lets the screen's next check (every 5 s) go out. */
    private fun nextCheck() {
        // Counts the requests first, then waits up to 20 s for one more, since checks are 5 s
        // apart.
        val checks = api.requests("GET me").size
        compose.waitFor(timeoutMs = 20_000) { api.requests("GET me").size > checks }
    }

    @Test
    fun showsTheAccountsPlansAndGoesOnByItselfOncePaid() {
        api.json("GET me", """{"user":${user(plansUrl = "https://pay.example/ada")}}""")
        openSubscribe()
        // The plans address shown comes from the user's plansUrl.
        compose.onNodeWithText("or open pay.example/ada", substring = true).assertExists()

        // After the next check reports canWatch, the screen shows the membership and leaves the
        // plans.
        api.json("GET me", """{"user":${user(canWatch = true)}}""")
        nextCheck()
        compose.waitForText("Premium, until 2027-01-31")
        compose.onNodeWithText("Choose your plan").assertDoesNotExist()
    }

    @Test
    fun keepsTheDefaultPlansWhenARecheckFails() {
        api.json("GET me", """{"user":${user()}}""")
        openSubscribe()
        // Without a plansUrl on the user, a default address is shown.
        compose.onNodeWithText("or open tvservice.example/plans", substring = true).assertExists()

        api.json("GET me", """{"message":"Server Error"}""", 500)
        nextCheck()
        nextCheck() // asked only once the first failure was handled
        // After two failed checks, the plans are still there and no error message is shown.
        compose.onNodeWithText("Choose your plan").assertExists()
        compose.onNodeWithText("Couldn't check your membership").assertDoesNotExist()
    }
}
