// Stand-in for androidx.tv:tv-material (androidx.tv.material3), which isn't served here.
package androidx.tv.material3

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

/**
 * A focusable, clickable surface for D-pad use. It is clicked by releasing the centre or Enter
 * key (pressing it shows the pressed state), by a tap, or by the accessibility click action.
 * Its shape, colours, scale and border follow the state: pressed, else focused, else default.
 */
@Composable
fun Surface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: ClickableSurfaceShape = ClickableSurfaceDefaults.shape(),
    colors: ClickableSurfaceColors = ClickableSurfaceDefaults.colors(),
    scale: ClickableSurfaceScale = ClickableSurfaceDefaults.scale(),
    border: ClickableSurfaceBorder = ClickableSurfaceDefaults.border(),
    interactionSource: MutableInteractionSource? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    val source = interactionSource ?: remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    val pressed by source.collectIsPressedAsState()
    val currentOnClick by rememberUpdatedState(onClick)
    // The key press in progress, if any; only the callbacks below read it.
    var keyPress by remember { mutableStateOf<PressInteraction.Press?>(null) }

    // There is no disabled case here, so a disabled surface keeps the default shape, colours,
    // scale and border. The library's tv Surface has separate disabled values for each of these
    // instead.
    fun <T> pick(default: T, focusedValue: T, pressedValue: T): T =
        if (pressed) pressedValue else if (focused) focusedValue else default

    val surfaceShape = pick(shape.shape, shape.focusedShape, shape.pressedShape)
    val containerColor = pick(colors.containerColor, colors.focusedContainerColor, colors.pressedContainerColor)
    val contentColor = pick(colors.contentColor, colors.focusedContentColor, colors.pressedContentColor)
    val stateBorder = pick(border.border, border.focusedBorder, border.pressedBorder)
    val stateScale by animateFloatAsState(pick(scale.scale, scale.focusedScale, scale.pressedScale), label = "scale")

    Box(
        modifier = modifier
            .semantics(mergeDescendants = true) {
                role = Role.Button
                this.onClick(label = null) {
                    if (enabled) currentOnClick()
                    enabled
                }
                if (!enabled) disabled()
            }
            .onFocusChanged { state ->
                val held = keyPress
                if (!state.isFocused && held != null) {
                    keyPress = null
                    source.tryEmit(PressInteraction.Cancel(held))
                }
            }
            .onKeyEvent { event ->
                if (!enabled || event.key !in ClickKeys) return@onKeyEvent false
                when (event.type) {
                    KeyEventType.KeyDown -> {
                        if (keyPress == null) {
                            val down = PressInteraction.Press(Offset.Zero)
                            keyPress = down
                            source.tryEmit(down)
                        }
                        true
                    }
                    KeyEventType.KeyUp -> {
                        val held = keyPress ?: return@onKeyEvent false
                        keyPress = null
                        source.tryEmit(PressInteraction.Release(held))
                        currentOnClick()
                        true
                    }
                    else -> false
                }
            }
            .focusable(enabled, source)
            .pointerInput(enabled) {
                if (enabled) detectTapGestures(onTap = { currentOnClick() })
            }
            // Drawn above its siblings while focused, so a scaled-up surface is not overlapped.
            .zIndex(if (focused || pressed) 1f else 0f)
            .graphicsLayer {
                scaleX = stateScale
                scaleY = stateScale
            }
            .then(if (stateBorder === Border.None) Modifier else Modifier.drawBorder(stateBorder))
            .clip(surfaceShape)
            .background(containerColor, surfaceShape),
        propagateMinConstraints = true,
    ) {
        CompositionLocalProvider(LocalContentColor provides contentColor) {
            content()
        }
    }
}

private val ClickKeys = setOf(Key.DirectionCenter, Key.Enter, Key.NumPadEnter)

/** Draws [border] over the content, [Border.inset] in from the edge. */
private fun Modifier.drawBorder(border: Border): Modifier = drawWithContent {
    drawContent()
    val width = border.border.width.toPx()
    val inset = border.inset.toPx() + width / 2
    val outline = border.shape.createOutline(
        Size(size.width - 2 * inset, size.height - 2 * inset),
        layoutDirection,
        this,
    )
    translate(inset, inset) {
        drawOutline(outline, border.border.brush, style = Stroke(width))
    }
}

/** A border stroke, drawn [inset] in from the surface edge along [shape]. */
@Immutable
class Border(
    val border: BorderStroke,
    val inset: Dp = 0.dp,
    val shape: Shape = RoundedCornerShape(8.dp),
) {
    companion object {
        /** No border at all. */
        val None = Border(BorderStroke(0.dp, Color.Transparent), shape = RoundedCornerShape(0.dp))
    }
}

@Immutable
class ClickableSurfaceShape(val shape: Shape, val focusedShape: Shape, val pressedShape: Shape)

@Immutable
class ClickableSurfaceColors(
    val containerColor: Color,
    val contentColor: Color,
    val focusedContainerColor: Color,
    val focusedContentColor: Color,
    val pressedContainerColor: Color,
    val pressedContentColor: Color,
)

@Immutable
class ClickableSurfaceScale(val scale: Float, val focusedScale: Float, val pressedScale: Float)

@Immutable
class ClickableSurfaceBorder(val border: Border, val focusedBorder: Border, val pressedBorder: Border)

object ClickableSurfaceDefaults {
    fun shape(
        shape: Shape = RoundedCornerShape(8.dp),
        focusedShape: Shape = shape,
        pressedShape: Shape = shape,
    ) = ClickableSurfaceShape(shape, focusedShape, pressedShape)

    /**
     * The defaults here are fixed colours. The library's ClickableSurfaceDefaults.colors takes its
     * defaults from the current MaterialTheme colour scheme, so in this stub changing the theme
     * does not change a surface's default colours.
     */
    fun colors(
        containerColor: Color = Color(0xFF2F2F2F),
        contentColor: Color = Color(0xFFE5E5E5),
        focusedContainerColor: Color = Color.White,
        focusedContentColor: Color = Color.Black,
        pressedContainerColor: Color = focusedContainerColor,
        pressedContentColor: Color = focusedContentColor,
    ) = ClickableSurfaceColors(
        containerColor,
        contentColor,
        focusedContainerColor,
        focusedContentColor,
        pressedContainerColor,
        pressedContentColor,
    )

    fun scale(
        scale: Float = 1f,
        focusedScale: Float = 1.1f,
        pressedScale: Float = scale,
    ) = ClickableSurfaceScale(scale, focusedScale, pressedScale)

    fun border(
        border: Border = Border.None,
        focusedBorder: Border = Border.None,
        pressedBorder: Border = focusedBorder,
    ) = ClickableSurfaceBorder(border, focusedBorder, pressedBorder)
}
