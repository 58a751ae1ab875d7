/*
 * Builds the app's navigation graph, which starts at the main screen, and wires each screen's
 * callbacks to local helpers that push, pop or replace back-stack entries. The session token is
 * collected as lifecycle-aware state, so a signed-out user who asks to play is sent to sign-in
 * instead. After sign-in the stack is reset to main, and a user who cannot watch gets the
 * subscribe screen on top.
 */
package net.draretec.tv.ui

import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import net.draretec.tv.LocalContainer
import net.draretec.tv.data.api.User
import net.draretec.tv.ui.details.DetailsScreen
import net.draretec.tv.ui.login.LoginScreen
import net.draretec.tv.ui.main.MainScreen
import net.draretec.tv.ui.player.PlayerScreen
import net.draretec.tv.ui.subscribe.SubscribeScreen

private const val NO_EPISODE = -1

/**
 * Root navigation graph. Playback needs a session token; without one the user
 * is sent to sign-in instead.
 */
@Composable
fun AppNavigation() {
    val nav = rememberNavController()
    val container = LocalContainer.current
    val token by container.session.token.collectAsStateWithLifecycle()

    fun back() {
        // Pops only when an entry lies below, so going back on the root screen leaves the stack as
        // it is.
        if (nav.previousBackStackEntry != null) nav.popBackStack()
    }

    fun toLogin() = nav.navigate(Routes.LOGIN) { launchSingleTop = true }

    // Removes the existing main entry and everything above it, then pushes a fresh one, so back
    // never returns to login.
    fun toMain() = nav.navigate(Routes.MAIN) { popUpTo(Routes.MAIN) { inclusive = true } }

    fun toSubscribe(returnTo: String? = null) {
        nav.navigate(Routes.SUBSCRIBE) {
            launchSingleTop = true
            // Given Routes.PLAYER, the player entry is removed too, so leaving subscribe lands on
            // the screen below the player.
            if (returnTo != null) popUpTo(returnTo) { inclusive = true }
        }
    }

    fun openPlayer(slug: String, episode: Int?) {
        // Reads the token at click time; null means signed out.
        if (token == null) toLogin() else nav.navigate(Routes.player(slug, episode))
    }

    NavHost(
        navController = nav,
        startDestination = Routes.MAIN,
        enterTransition = { fadeIn(tween(200)) },
        exitTransition = { fadeOut(tween(200)) },
    ) {
        composable(Routes.MAIN) {
            MainScreen(
                onOpenTitle = { nav.navigate(Routes.details(it)) },
                onSignIn = { toLogin() },
                onSubscribe = { toSubscribe() },
            )
        }
        composable(Routes.LOGIN) {
            // toMain runs first so that subscribe sits on the fresh main entry; a null user skips
            // that step.
            LoginScreen(
                onSignedIn = { user ->
                    toMain()
                    if (user != null && !user.canWatch) toSubscribe()
                },
                onBack = { back() },
            )
        }
        composable(Routes.SUBSCRIBE) {
            SubscribeScreen(onDone = { back() }, onBack = { back() })
        }
        composable(Routes.DETAILS) { entry ->
            val slug = entry.arguments?.getString("slug").orEmpty()
            DetailsScreen(
                slug = slug,
                onPlay = { episode -> openPlayer(slug, episode) },
                onOpenTitle = { nav.navigate(Routes.details(it)) },
                onSignIn = { toLogin() },
                onBack = { back() },
            )
        }
        composable(
            Routes.PLAYER,
            arguments = listOf(
                navArgument("episode") { type = NavType.IntType; defaultValue = NO_EPISODE },
            ),
        ) { entry ->
            val slug = entry.arguments?.getString("slug").orEmpty()
            // A player route without an episode gets the default -1, which becomes null here.
            val episode = entry.arguments?.getInt("episode")?.takeIf { it != NO_EPISODE }
            PlayerScreen(
                slug = slug,
                initialEpisode = episode,
                onSubscribe = { toSubscribe(returnTo = Routes.PLAYER) },
                onClose = { back() },
            )
        }
    }
}
