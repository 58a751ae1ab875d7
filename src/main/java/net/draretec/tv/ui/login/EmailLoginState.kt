package net.draretec.tv.ui.login

import net.draretec.tv.data.api.User

/**
 * The defaults give the starting state: nothing entered, no code sent, not signed in.
 */
data class EmailLoginState(
    val email: String = "",
    val codeSent: Boolean = false,
    val code: String = "",
    val busy: Boolean = false,
    val error: String? = null,
    /** An informational message for the user, or null. */
    val notice: String? = null,
    /** True once the code checks out and the user is signed in. */
    val signedIn: Boolean = false,
    val user: User? = null,
)
