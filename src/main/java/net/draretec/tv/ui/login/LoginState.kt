package net.draretec.tv.ui.login

import net.draretec.tv.data.api.TvLoginStart
import net.draretec.tv.data.api.User

/** What the login screen can be in right now. */
sealed interface LoginState {
    /** Asking the server for a login code. */
    data object Starting : LoginState

    /** A code is showing and we are checking whether it has been used. */
    data class Waiting(val login: TvLoginStart) : LoginState

    /** The code was used and we are signed in. */
    data class SignedIn(val user: User?) : LoginState

    /** Something went wrong. */
    data class Problem(val message: String) : LoginState
}
