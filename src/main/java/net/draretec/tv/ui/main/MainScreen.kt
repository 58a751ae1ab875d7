package net.draretec.tv.ui.main

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import net.draretec.tv.LocalContainer
import net.draretec.tv.ui.account.AccountScreen
import net.draretec.tv.ui.browse.BrowseScreen
import net.draretec.tv.ui.home.HomeScreen
import net.draretec.tv.ui.mylist.MyListScreen
import net.draretec.tv.ui.search.SearchScreen
import net.draretec.tv.ui.theme.EmColors
import net.draretec.tv.ui.theme.EmSizes

/**
 * The main shell: a persistent top bar plus the screen for the selected tab.
 *
 * Each tab's screen state is kept in a [rememberSaveableStateHolder] slot
 * keyed by the tab name. [restoreKey] is the key of the card the user last
 * opened a title from, handed to the tab screen so it can restore focus
 * there; null when there is nothing to restore.
 *
 * [FIRST_CARD] (the default) instead means "land on the screen's first
 * rail / first poster".
 */
const val FIRST_CARD = "#first"

@Composable
fun MainScreen(
    onOpenTitle: (slug: String) -> Unit,
    onSignIn: () -> Unit,
    onSubscribe: () -> Unit,
) {
    val container = LocalContainer.current
    val token by container.session.token.collectAsStateWithLifecycle()
    var tab by rememberSaveable { mutableStateOf(Tab.Home) }

    // Starts as FIRST_CARD so the first launch lands on Home's first card. Saveable, so a pending
    // key survives recreation.
    var restoreKey by rememberSaveable { mutableStateOf<String?>(FIRST_CARD) }
    val saveableStateHolder = rememberSaveableStateHolder()

    // From any tab but Home, back returns to a fresh Home tab (its saved
    // state is discarded and it lands on the first card). Back from Home is
    // left unhandled so it reaches the Activity's default handling.
    BackHandler(enabled = tab != Tab.Home) {
        // Home's saved state is removed before Home is shown again, so it composes from scratch
        // instead of restoring its old scroll and focus.
        saveableStateHolder.removeState(Tab.Home.name)
        restoreKey = FIRST_CARD
        tab = Tab.Home
    }

    // When nothing in the screen holds focus and no restore is pending,
    // focus the selected tab in the top bar after a short delay.
    val tabFocus = remember { FocusRequester() }
    var contentFocused by remember { mutableStateOf(false) }
    // Keyed on both values, so any focus change or new restore key cancels a pending delay. The
    // effect waits while a restore is pending or FIRST_CARD is set, so the screen can place focus
    // first.
    LaunchedEffect(contentFocused, restoreKey) {
        if (!contentFocused && restoreKey == null) {
            delay(500)
            // requestFocus throws if the top bar's requester is not attached yet, so a failure is
            // ignored rather than crashing.
            runCatching { tabFocus.requestFocus() }
        }
    }

    // Drops a pending restore key that no screen has consumed in time.
    LaunchedEffect(restoreKey) {
        // FIRST_CARD never times out. Only a specific card key is cleared, 2.5 s after it was set,
        // if no screen has cleared it sooner.
        if (restoreKey != null && restoreKey != FIRST_CARD) {
            delay(2_500)
            restoreKey = null
        }
    }

    // The key is stored before navigating, so the tab screen can find that card when the user
    // comes back.
    val openTitle: (String, String) -> Unit = { key, slug ->
        restoreKey = key
        onOpenTitle(slug)
    }
    val clearRestore: () -> Unit = { restoreKey = null }

    // This Box also holds the top bar, so hasFocus is true when the bar has focus too. The
    // tab-focus fallback fires only when nothing in the shell holds focus.
    Box(
        Modifier
            .fillMaxSize()
            .onFocusChanged { contentFocused = it.hasFocus }
            .focusGroup(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Each tab keeps its own saved state under its name, so switching tabs and back restores
        // scroll and other saveable state.
        saveableStateHolder.SaveableStateProvider(tab.name) {
            when (tab) {
                Tab.Home -> HomeScreen(restoreKey, clearRestore, openTitle)
                Tab.Series -> BrowseScreen("series", "Series", restoreKey, clearRestore, openTitle)
                Tab.Movies -> BrowseScreen("movie", "Movies", restoreKey, clearRestore, openTitle)
                Tab.Anime -> BrowseScreen("anime", "Anime", restoreKey, clearRestore, openTitle)
                Tab.MyList -> MyListScreen(restoreKey, clearRestore, openTitle, onSignIn)
                Tab.Search -> SearchScreen(restoreKey, clearRestore, openTitle)
                // Account gets no restore parameters, so it never clears a pending key. A specific
                // card key is dropped by the timeout above.
                Tab.Account -> AccountScreen(onSignIn, onSubscribe)
            }
        }

        // Declared after the content, so the bar draws over the top of the screen.
        TopBar(
            tab = tab,
            signedIn = token != null,
            modifier = Modifier.focusRequester(tabFocus),
            onTabSelected = {
                // Switching tabs drops the pending restore key; re-selecting
                // the current tab is ignored.
                if (it != tab) {
                    // Setting it to null also lets the top-bar focus fallback run if the new
                    // screen takes no focus.
                    restoreKey = null
                    tab = it
                }
            },
        )
    }
}

@Composable
private fun TopBar(
    tab: Tab,
    signedIn: Boolean,
    modifier: Modifier,
    onTabSelected: (Tab) -> Unit,
) {
    // Only the selected tab's item gets [modifier].
    val modifierFor = { item: Tab -> if (item != tab) Modifier else modifier }

    // Dark gradient behind the bar.
    Box(
        Modifier
            .fillMaxWidth()
            .height(EmSizes.navHeight + 24.dp)
            .background(Brush.verticalGradient(listOf(Color(0xE6000000), Color.Transparent))),
    )
    Row(
        Modifier
            .fillMaxWidth()
            .height(EmSizes.navHeight)
            .padding(horizontal = EmSizes.side)
            .padding(top = 12.dp)
            .focusGroup(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            "DRARETEC",
            color = EmColors.red,
            fontSize = 20.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 1.sp,
        )
        Spacer(Modifier.width(20.dp))
        // Account is left out of this list. It is placed after the weighted spacer so it sits at
        // the trailing edge.
        listOf(Tab.Search, Tab.Home, Tab.Series, Tab.Movies, Tab.Anime, Tab.MyList).forEach { item ->
            TopBarItem(
                label = item.label,
                selected = item == tab,
                modifier = modifierFor(item),
                onClick = { onTabSelected(item) },
                icon = if (item == Tab.Search) Icons.Default.Search else null,
            )
        }
        Spacer(Modifier.weight(1f))
        TopBarItem(
            label = if (signedIn) "Account" else "Sign in",
            selected = tab == Tab.Account,
            modifier = modifierFor(Tab.Account),
            onClick = { onTabSelected(Tab.Account) },
            icon = Icons.Default.Person,
        )
    }
}

@Composable
private fun TopBarItem(
    label: String,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
    icon: ImageVector? = null,
) {
    // RoundedCornerShape(50) is 50 percent of the height, which gives a pill shape.
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(50)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Color.Transparent,
            contentColor = if (selected) Color.White else EmColors.muted,
            focusedContainerColor = Color.White,
            focusedContentColor = Color.Black,
            pressedContainerColor = Color.White,
            pressedContentColor = Color.Black,
        ),
        // No scale-up on focus.
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1f),
    ) {
        Row(
            Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            if (icon != null) {
                Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
            }
            Text(
                label,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}
