/*
 * Keeps the session token in SharedPreferences and mirrors it in a StateFlow; signIn and signOut
 * write both, so observers and storage agree.
 */
package net.draretec.tv.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * On-device storage for the session token (persists across launches).
 *
 * [token] is a [StateFlow] so observers react to sign-in/sign-out.
 */
class SessionStore(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Seeded from storage at construction, so a token saved in an earlier launch is present
     * without a new signIn call.
     */
    private val _token = MutableStateFlow(prefs.getString(KEY_TOKEN, null))
    val token: StateFlow<String?> = _token.asStateFlow()

    fun signIn(token: String) {
        prefs.edit().putString(KEY_TOKEN, token).apply()
        _token.value = token
    }

    fun signOut() {
        prefs.edit().remove(KEY_TOKEN).apply()
        _token.value = null
    }

    private companion object {
        const val PREFS = "session"
        const val KEY_TOKEN = "token"
    }
}
