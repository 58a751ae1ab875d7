/*
 * Starts the app's Compose UI: the launcher activity provides the application's container through
 * LocalContainer to the themed app content, so any screen below can read it from composition.
 */
package net.draretec.tv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider

/** The launcher activity: the app's UI with the application's container provided. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            CompositionLocalProvider(
                LocalContainer provides (application as DrareTecApp).container,
                content = ComposableSingletons.themedAppContent,
            )
        }
    }
}
