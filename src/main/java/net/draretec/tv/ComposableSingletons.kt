/*
 * Holds the app's root composable lambdas: themedAppContent wraps appContent in DrareTecTheme, and
 * appContent draws AppNavigation with UpdateNotice composed after it.
 */
package net.draretec.tv

import androidx.compose.runtime.Composable
import net.draretec.tv.ui.AppNavigation
import net.draretec.tv.ui.UpdateNotice
import net.draretec.tv.ui.theme.DrareTecTheme

internal object ComposableSingletons {
    val appContent: @Composable () -> Unit = @Composable {
        AppNavigation()

        UpdateNotice()
    }
    val themedAppContent: @Composable () -> Unit = @Composable {
        DrareTecTheme(content = ComposableSingletons.appContent)
    }
}
