package net.draretec.tv

import android.os.Looper
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The port that the tests' API setting (draretec.api, set by the pom) points at. */
val API_PORT = java.net.URI(BuildConfig.API_BASE_URL).port

/**
 * A MockWebServer answering the app's API by "METHOD path" (path below /api/v1/, no query).
 * A [token] signs the app in before anything starts.
 */
class TestApi(private val token: String? = null) : ExternalResource() {
    val server = MockWebServer()
    val routes = ConcurrentHashMap<String, (RecordedRequest) -> MockResponse>()

    fun on(route: String, answer: (RecordedRequest) -> MockResponse): TestApi = apply { routes[route] = answer }
    fun json(route: String, body: String, code: Int = 200) = on(route) { json(body, code) }

    /** Every request so far, as "METHOD path?query". */
    val seen = mutableListOf<String>()

    override fun before() {
        token?.let { ApplicationProvider.getApplicationContext<DrareTecApp>().container.session.signIn(it) }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val target = request.path.orEmpty().removePrefix("/api/v1/")
                synchronized(seen) { seen += "${request.method} $target" }
                val route = "${request.method} ${target.substringBefore('?')}"
                return routes[route]?.invoke(request) ?: json("""{"message":"no route"}""", 404)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), API_PORT)
    }

    override fun after() = server.shutdown()

    fun requests(prefix: String) = synchronized(seen) { seen.filter { it.startsWith(prefix) } }
}

fun json(body: String, code: Int = 200): MockResponse =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

/** Runs the main looper (and its delayed work) until [condition] holds, for up to [timeoutMs] of real time. */
fun ComposeTestRule.waitFor(timeoutMs: Long = 8_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        waitForIdle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(15)
        // Delays in compositions run on the test clock, the view models' on the main looper's.
        mainClock.advanceTimeBy(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitFor { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Whether a node with [text] holds focus. */
fun ComposeTestRule.focused(text: String) = onAllNodes(hasText(text) and isFocused()).fetchSemanticsNodes().isNotEmpty()

/** Presses and lets go of the key [code], as a remote does, then lets the app settle. */
fun AndroidComposeTestRule<*, out ComponentActivity>.press(code: Int) {
    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    waitForIdle()
}

fun card(slug: String, title: String = slug.replaceFirstChar { it.uppercase() }, type: String = "movie") =
    """{"id":${slug.hashCode() and 0xffff},"slug":"$slug","type":"$type","title":"$title","year":2020,"genres":["Drama"],"plot":"About $title."}"""

fun page(cards: List<String>, page: Int = 1, last: Int = 1) =
    """{"data":[${cards.joinToString(",")}],"meta":{"current_page":$page,"last_page":$last,"per_page":${cards.size},"total":${cards.size * last}}}"""

fun user(canWatch: Boolean = false, plansUrl: String? = null) =
    """{"name":"Ada Viewer","email":"ada@example.com","premium":$canWatch,"premium_until":${if (canWatch) "\"2027-01-31T00:00:00Z\"" else "null"},"can_watch":$canWatch,"plans_url":${plansUrl?.let { "\"$it\"" } ?: "null"}}"""

val HOME = """{"hero":[${card("orbit", "Orbit")}],
 "continue":[{"id":7,"title":${card("harbor", "Harbor Lights", "series")},"episode":{"id":12,"label":"S1E2"},"position":300,"percent":40}],
 "rows":[{"id":"new","title":"New on DrareTec","items":[${card("orbit", "Orbit")},${card("meadow", "Meadow")}]},{"id":"empty","title":"Nothing","items":[]}]}"""
