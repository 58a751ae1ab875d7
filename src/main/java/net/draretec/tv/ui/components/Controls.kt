/*
 * Shared TV building blocks: clickable pill buttons, keyboard keys and filter chips, plus layout
 * helpers for messages, spinners, numbered steps and a QR code. Each clickable one sets its
 * resting, focused and pressed colours through ClickableSurfaceDefaults and enlarges on focus, so
 * D-pad focus is what marks the current item. MessageBox centres a title, an optional body and a
 * row of actions the caller supplies. QrCode encodes its url once through qrMatrix and paints each
 * dark module as a square.
 */
package net.draretec.tv.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import net.draretec.tv.ui.theme.EmColors
import net.draretec.tv.ui.theme.EmSizes

/** A pill button; [primary] is filled red, [selected] stands out from its neighbours. */
@Composable
fun EmButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    icon: ImageVector? = null,
    selected: Boolean = false,
) {
    // The focused colours are the same for every variant, so focus shows as white with black
    // content whatever the resting colour.
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(50)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = when {
                // primary is checked first, so a button that is both primary and selected rests
                // red, not in the border colour.
                primary -> EmColors.red
                selected -> EmColors.border
                else -> EmColors.raised
            },
            contentColor = Color.White,
            focusedContainerColor = Color.White,
            focusedContentColor = Color.Black,
            pressedContainerColor = if (primary) EmColors.redPressed else EmColors.muted,
            pressedContentColor = if (primary) Color.White else Color.Black,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.05f),
    ) {
        // spacedBy only adds gaps between children, so a button without an icon has no gap before
        // its text.
        Row(
            Modifier.padding(horizontal = 22.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description; the text beside it names the button.
            if (icon != null) Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp))
            Text(
                text,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = if (selected || primary) FontWeight.Bold else FontWeight.Normal,
            )
        }
    }
}

/** One key of an on-screen keyboard. */
@Composable
fun KeyButton(label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Keys enlarge more on focus (1.1 against 1.05 for buttons) and have small corners, so the
    // focused key stands out in a dense grid.
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(4.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = EmColors.surface,
            contentColor = EmColors.text,
            focusedContainerColor = Color.White,
            focusedContentColor = Color.Black,
            pressedContainerColor = EmColors.muted,
            pressedContentColor = Color.Black,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.1f),
    ) {
        // maxLines = 1 keeps a long label from wrapping inside the key; align centres it within
        // the surface's box scope.
        Text(
            label,
            style = MaterialTheme.typography.labelLarge,
            textAlign = TextAlign.Center,
            maxLines = 1,
            modifier = Modifier.align(Alignment.Center),
        )
    }
}

/** A filter chip; the selected one is red. */
@Composable
fun Chip(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Unlike a primary EmButton, a selected chip turns the muted colour when pressed, not a darker
    // red.
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(50)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (selected) EmColors.red else EmColors.raised,
            contentColor = Color.White,
            focusedContainerColor = Color.White,
            focusedContentColor = Color.Black,
            pressedContainerColor = EmColors.muted,
            pressedContentColor = Color.Black,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.05f),
    ) {
        // This padding sits around the text and gives the pill its size.
        Text(
            label,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 7.dp),
        )
    }
}

/** A centred title, an optional body and a row of actions. */
@Composable
fun MessageBox(
    title: String,
    body: String? = null,
    action: @Composable RowScope.() -> Unit = {},
) {
    // The side padding keeps text off the screen's edges while the content is centred.
    Box(Modifier.fillMaxSize().padding(horizontal = EmSizes.side), contentAlignment = Alignment.Center) {
        // The column is capped at 640 dp, so on wide screens a long body wraps into shorter lines.
        Column(
            Modifier.widthIn(max = 640.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                title,
                style = MaterialTheme.typography.headlineSmall,
                color = Color.White,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            // A null body leaves out both the text and its 12 dp gap.
            if (body != null) {
                Text(body, style = MaterialTheme.typography.bodyLarge, color = EmColors.muted, textAlign = TextAlign.Center)
            }
            // The row is laid out even when empty, so a box with no actions still gets the gap and
            // top padding below the text.
            Row(
                Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                content = action,
            )
        }
    }
}

/** A spinner in the middle of the screen. */
@Composable
fun LoadingBox() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Spinner() }
}

/**
 * The stroke scales with the size: the default 36 dp gives a 3.6 dp stroke.
 */
@Composable
fun Spinner(modifier: Modifier = Modifier, size: Dp = 36.dp) {
    CircularProgressIndicator(
        modifier = modifier.size(size),
        color = EmColors.red,
        strokeWidth = size / 10,
    )
}

/** A numbered instruction. */
@Composable
fun Step(number: Int, text: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // The number sits in a fixed 28 dp raised circle to the left of the text.
        Box(Modifier.size(28.dp).background(EmColors.raised, CircleShape), contentAlignment = Alignment.Center) {
            Text("$number", style = MaterialTheme.typography.labelLarge, color = Color.White, fontWeight = FontWeight.Bold)
        }
        Text(text, style = MaterialTheme.typography.bodyLarge, color = EmColors.text)
    }
}

/** A scannable QR code of [url]: dark modules on white, with a quiet zone around them. */
@Composable
fun QrCode(url: String, modifier: Modifier = Modifier) {
    // remember(url) re-encodes only when the url changes, not on every recomposition.
    val matrix = remember(url) { qrMatrix(url) }
    // The canvas is a fixed 240 dp square with a white background, so the quiet zone and light
    // modules need no drawing.
    Canvas(modifier.size(240.dp).background(Color.White)) {
        // Width and height 0 make the writer return one cell per module, so each cell gets an
        // equal share of the side: a 33-cell matrix on a 480 px canvas gives modules of about 14.5
        // px.
        val module = size.minDimension / matrix.width
        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                // Only set cells are painted; the background supplies every white one.
                if (matrix[x, y]) drawRect(Color.Black, Offset(x * module, y * module), Size(module, module))
            }
        }
    }
}

/** The QR matrix of [url], quiet zone included. */
internal fun qrMatrix(url: String): BitMatrix =
    QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 2))
