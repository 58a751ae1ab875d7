/*
 * Checks SessionStore without any UI. One test covers how AuthInterceptor handles a 401, depending
 * on the token the request carried. The other shows that sign-in and sign-out persist, by reading
 * them back through fresh store instances.
 */
package net.draretec.tv.data

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.CopyOnWriteArrayList
import net.draretec.tv.TestApi
import net.draretec.tv.data.api.AuthInterceptor
import net.draretec.tv.json
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SessionTest {
    @get:Rule val api = TestApi()

    private fun store() = SessionStore(ApplicationProvider.getApplicationContext())

    @Test
    fun a401SignsOutOnlyTheTokenItWasSentWith() {
        val session = store()
        val http = OkHttpClient.Builder().addInterceptor(AuthInterceptor(session)).build()
        val sentWith = CopyOnWriteArrayList<String?>()
        // Each call goes to the mock server and closes the response at once; only the
        // interceptor's effect on the session is looked at.
        fun getMe() = http.newCall(Request.Builder().url(api.server.url("/api/v1/me")).build()).execute().close()

        session.signIn("old")
        // Signed in again while the request was under way: its 401 is about the old token.
        api.on("GET me") { sentWith += it.getHeader("Authorization"); session.signIn("new"); json("{}", 401) }
        getMe()
        assertEquals("new", session.token.value)

        api.on("GET me") { sentWith += it.getHeader("Authorization"); json("{}", 401) }
        getMe()
        assertNull(session.token.value)
        // The recorded headers show that the second request carried the new token, so this
        // sign-out followed a 401 for the token actually held.
        assertEquals(listOf("Bearer old", "Bearer new"), sentWith)
    }

    @Test
    fun theTokenAndItsSignOutSurviveARestart() {
        store().signIn("kept")
        assertEquals("kept", store().token.value)
        store().signOut()
        assertNull(store().token.value)
    }
}
