/*
 * Checks the server's app version once when this composable enters composition and keeps it in
 * remembered state only if its version code is above this build's. While that state is set, a
 * dialog shows both version names and the download host. Dismissing the dialog and pressing OK
 * both clear the state, so the dialog goes away.
 */
package net.draretec.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import java.util.concurrent.CancellationException
import net.draretec.tv.BuildConfig
import net.draretec.tv.LocalContainer
import net.draretec.tv.data.api.AppVersion
import net.draretec.tv.ui.components.EmButton
import net.draretec.tv.ui.components.focusOnAppear
import net.draretec.tv.ui.theme.EmColors

/**
 * Tells the viewer a new version exists and where to get it: a dialog with the download
 * address and an OK button.
 */
@Composable
fun UpdateNotice() {
    val api = LocalContainer.current.api
    // Null means no dialog. Setting it recomposes and shows the dialog, and clearing it hides the
    // dialog again.
    var newer by remember { mutableStateOf<AppVersion?>(null) }

    // A failed check shows nothing.
    LaunchedEffect(Unit) {
        // The Unit key runs the check once while this composable stays in composition. Leaving
        // composition cancels it.
        try {
            // For example, a server code of 42 against a build code of 41 is kept. A server code
            // of 41 makes takeIf return null.
            newer = api.appVersion().takeIf { it.versionCode > BuildConfig.VERSION_CODE }
        } catch (e: CancellationException) {
            // Rethrown so the generic catch below does not swallow the effect's cancellation.
            throw e
        } catch (_: Exception) {
        }
    }

    // Nothing is drawn unless the server reports a version code above this build's.
    val version = newer ?: return

    // After dismissal nothing checks again, so the dialog stays hidden until UpdateNotice enters
    // composition anew.
    val dismiss: () -> Unit = { newer = null }

    // Show the URL without its scheme.
    val host = version.url.substringAfter("://")

    // Turning off the platform default width lets the column's fixed 560dp width take effect.
    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Column(
            modifier = Modifier
                .width(560.dp)
                .background(EmColors.surface, RoundedCornerShape(8.dp))
                .border(1.dp, EmColors.border, RoundedCornerShape(8.dp))
                .padding(horizontal = 32.dp, vertical = 26.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = "A new version is available",
                style = MaterialTheme.typography.headlineSmall,
                color = Color.White,
                fontWeight = FontWeight.Bold,
            )

            Text(
                text = "DrareTec ${version.version} is out. " +
                    "You have ${BuildConfig.VERSION_NAME}.",
                style = MaterialTheme.typography.bodyLarge,
                color = EmColors.text,
            )

            Text(
                text = "Download the new version in a browser on this TV and install it " +
                    "over this one. You stay signed in.",
                style = MaterialTheme.typography.bodyLarge,
                color = EmColors.muted,
            )

            Text(
                text = host,
                style = MaterialTheme.typography.headlineSmall,
                color = EmColors.red,
                fontWeight = FontWeight.Bold,
            )

            // OK runs the same dismiss lambda as the dialog's dismiss request.
            EmButton(
                text = "OK",
                onClick = dismiss,
                modifier = Modifier
                    .padding(top = 8.dp)
                    .then(focusOnAppear()),
            )
        }
    }
}
