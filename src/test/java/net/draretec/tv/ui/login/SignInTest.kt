/*
 * Drives both sign-in flows against a stubbed API. In the phone flow, the app shows a device code
 * and polls until it gets a final status. In the email flow, an address is entered with the
 * on-screen and hardware keyboards and then confirmed with a six-digit code. Handlers keep request
 * bodies in concurrent collections, because they may run off the test thread while the test reads
 * them. Results are checked on screen and in the session held by the application's container,
 * whose token is set only on success.
 */
package net.draretec.tv.ui.login

import android.view.KeyCharacterMap
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import net.draretec.tv.DrareTecApp
import net.draretec.tv.HOME
import net.draretec.tv.MainActivity
import net.draretec.tv.focused
import net.draretec.tv.TestApi
import net.draretec.tv.json
import net.draretec.tv.user
import net.draretec.tv.waitFor
import net.draretec.tv.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class SignInTest {
    private val api = TestApi().json("GET home", HOME)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(api).around(compose)

    /**
     * A getter, so each read goes to the container of the application that the current test runs
     * in.
     */
    private val session get() = ApplicationProvider.getApplicationContext<DrareTecApp>().container.session

    /**
     * Each n gives a distinct device code and user code. The interval of 2 sets the poll spacing
     * that waitAfterPolls allows for.
     */
    private fun deviceCode(n: Int) =
        """{"device_code":"dev-$n","user_code":"CODE-$n","verification_url":"https://tv.example/link",
           "verification_url_complete":"https://tv.example/link?code=CODE-$n","interval":2,"expires_in":600}"""

    /** Top bar "Sign in", the Account tab's "Sign in" (it takes focus), then the [way] card. */
    private fun openSignIn(way: String) {
        compose.waitForText("Sign in")
        compose.onNodeWithText("Sign in").performClick()
        // After the top-bar click, two "Sign in" nodes exist. The Account tab's button takes
        // focus, and that is how it is told apart.
        compose.waitFor { compose.focused("Sign in") }
        compose.onNode(hasText("Sign in") and isFocused()).performClick()
        compose.waitForText(way)
        compose.onNodeWithText(way).performClick()
    }

    /** Types [text] on a hardware keyboard, into whatever holds focus. */
    private fun typeKeys(text: String) {
        // getEvents turns the text into key down and up events from the virtual keyboard map.
        // Dispatching them to the activity delivers them to the focused view.
        KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())
            .forEach { compose.activity.dispatchKeyEvent(it) }
        // Lets compose apply the typed characters before the next step reads them.
        compose.waitForIdle()
    }

    /** For what comes after polls: each waits 2 s of looper time, 40 steps of [waitFor]. */
    private fun waitAfterPolls(text: String) =
        compose.waitFor(timeoutMs = 20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun waitForFocusOn(key: String) =
        compose.waitFor { compose.focused(key) }

    @Test
    fun phoneSignInPollsUntilSignedInAndStoresTheToken() {
        val polls = CopyOnWriteArrayList<String>()
        api.json("POST tv-login", deviceCode(1)).on("POST tv-login/poll") {
            polls += it.body.readUtf8()
            // The first poll answers pending and every later one answers signed_in, so exactly two
            // polls happen before sign-in completes.
            json(if (polls.size < 2) """{"status":"pending"}""" else """{"status":"signed_in","token":"tok-1","user":${user(true)}}""")
        }
        openSignIn("With your phone")
        compose.waitForText("CODE-1")
        // substring = true, because the hint holds more text than the short address.
        compose.onNodeWithText("or open tv.example/link", substring = true).assertExists()

        // Waits through both poll intervals for the screen to move on after signed_in.
        waitAfterPolls("Account")
        compose.waitForText("New on DrareTec")
        assertEquals("tok-1", session.token.value)
        // Polling stops at signed_in. Every poll carried the device code that POST tv-login
        // returned.
        assertEquals(2, polls.size)
        assertTrue(polls.all { "\"device_code\":\"dev-1\"" in it })
    }

    @Test
    fun phoneSignInShowsWhyItDidNotFinish() {
        // Only the device code is stubbed up front. Each pass of the loop below replaces the poll
        // answer.
        api.json("POST tv-login", deviceCode(1))
        openSignIn("With your phone")
        // Each final status is paired with the message it should produce. SUSPENDED_MESSAGE and
        // DEVICE_LIMIT_MESSAGE come from this package.
        mapOf(
            "banned" to SUSPENDED_MESSAGE,
            "limit" to DEVICE_LIMIT_MESSAGE,
            "denied" to "The request was declined on the phone.",
        ).entries.forEachIndexed { i, (status, message) ->
            api.json("POST tv-login/poll", """{"status":"$status"}""")
            // From the second pass on, the previous status has already ended polling. Try again
            // starts a new attempt, and that attempt meets the new stub.
            if (i > 0) compose.onNodeWithText("Try again").performClick()
            waitAfterPolls(message)
        }
        // None of these statuses leaves a token behind.
        assertNull(session.token.value)
    }

    @Test
    fun anExpiredCodeIsReplacedAndBackStopsPolling() {
        val codes = AtomicInteger()
        // Each code request takes the next number, so the first code is dev-1 and the second is
        // dev-2.
        api.on("POST tv-login") { json(deviceCode(codes.incrementAndGet())) }
            .on("POST tv-login/poll") {
                // Only the first code expires. Polls for any later code stay pending indefinitely.
                json(if ("dev-1" in it.body.readUtf8()) """{"status":"expired"}""" else """{"status":"pending"}""")
            }
        openSignIn("With your phone")
        // CODE-2 appearing shows that the expired code was replaced without any user action.
        waitAfterPolls("CODE-2")

        compose.onNodeWithText("Back").performClick()
        compose.waitForText("With your phone")
        // Counted once Back has returned to the choice screen. This count must not grow while the
        // wait below runs.
        val polls = api.requests("POST tv-login/poll").size
        var steps = 0
        compose.waitFor(timeoutMs = 20_000) { ++steps > 120 } // 6 s of looper time: three intervals
        assertEquals(polls, api.requests("POST tv-login/poll").size)
        // Leaving does not ask for a third code.
        assertEquals(2, codes.get())
    }

    @Test
    fun emailCodeVerifiesOnTheSixthDigitThenGoesOnToSubscribe() {
        val sent = CopyOnWriteArrayList<String>()
        // Both handlers append to one list, so sent[0] is the code request and sent[1] is the
        // verification.
        api.on("POST login/code") { sent += it.body.readUtf8(); json("""{"expires_in":600}""") }
            .on("POST login/code/verify") {
                sent += it.body.readUtf8()
                json("""{"status":"signed_in","token":"tok-2","user":${user()}}""")
            }
            .json("GET me", """{"user":${user()}}""")
        openSignIn("With an email code")
        // The email keyboard's "q" key holds focus when the screen opens.
        waitForFocusOn("q")
        typeKeys("Ada")
        compose.onNodeWithText("@gmail.com").performClick()
        // Clicking the domain chip appends it. The address shown is all lower case, even though
        // the name was typed with a capital.
        compose.onNodeWithText("ada@gmail.com").assertExists()
        compose.onNodeWithText("Send code").performClick()

        compose.waitForText("Enter the code")
        waitForFocusOn("1")
        "123".forEach { compose.onNodeWithText("$it").performClick() }
        // Three digits come from on-screen keys and three from the hardware keyboard, so both
        // inputs must fill the same code.
        typeKeys("456")
        // There is no submit step. The sixth digit sends the verification by itself, and the flow
        // then moves on to the plans.
        compose.waitForText("Choose your plan")
        assertEquals("tok-2", session.token.value)
        assertEquals(2, sent.size)
        // The code request carries only the address. The verification carries the address and all
        // six digits in order.
        assertEquals("""{"email":"ada@gmail.com"}""", sent[0])
        assertTrue(""""email":"ada@gmail.com","code":"123456"""" in sent[1])
    }

    @Test
    fun emailRefusesABadAddressBeforeAnyRequestAndShowsTheServersReason() {
        // Every code request is answered with a 422 and a message. The first send must never reach
        // it.
        api.json("POST login/code", """{"message":"We can't send codes to that address."}""", 422)
        openSignIn("With an email code")
        waitForFocusOn("q")
        typeKeys("ada")
        compose.onNodeWithText("Send code").performClick()
        compose.waitForText("That doesn't look like an email address.")
        // An address without a domain is refused locally, and no request goes out.
        assertTrue(api.requests("POST login/code").isEmpty())

        compose.onNodeWithText("@gmail.com").performClick()
        compose.onNodeWithText("Send code").performClick()
        // With a domain added, the request is sent, and the message from the 422 body is shown.
        compose.waitForText("We can't send codes to that address.")
    }
}
