package net.draretec.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The host's part of the start command (see README), not run by `mvn test`: starts MainActivity
 * against the API that draretec.api names, presses the keys given in -Dkeys one by one (up, down,
 * left, right, center, back; any other word is typed character by character), and after the start
 * and after each key writes a screenshot to target/screens and prints the text on screen
 * (the focused element marked with ">"). With -DkeysFrom it then reads further keys from that file
 * (the start command's pipe), a line at a time, until its end.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    val compose = createAndroidComposeRule<MainActivity>()

    /** Loads the native graphics on this thread, before an image decoder thread can. */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))
        }
    }).around(compose)

    private val named = mapOf(
        "up" to KeyEvent.KEYCODE_DPAD_UP, "down" to KeyEvent.KEYCODE_DPAD_DOWN,
        "left" to KeyEvent.KEYCODE_DPAD_LEFT, "right" to KeyEvent.KEYCODE_DPAD_RIGHT,
        "center" to KeyEvent.KEYCODE_DPAD_CENTER, "back" to KeyEvent.KEYCODE_BACK,
    )

    private val wait = System.getProperty("settleMs")?.toLongOrNull() ?: 2_500

    @Test
    fun run() {
        settle(wait * 2)
        show("00-start")
        // After "-" on the start command, its input follows the keys given, read a line at a time as pressed.
        val more = System.getProperty("keysFrom")?.let { File(it).bufferedReader().lineSequence() }.orEmpty()
        (sequenceOf(System.getProperty("keys").orEmpty()) + more)
            .flatMap { it.split(',', ' ') }.filter { it.isNotBlank() }
            .forEachIndexed { i, key -> press(i + 1, key) }
    }

    private fun press(n: Int, key: String) {
        val code = named[key]
        val events = if (code != null) {
            arrayOf(KeyEvent(KeyEvent.ACTION_DOWN, code), KeyEvent(KeyEvent.ACTION_UP, code))
        } else {
            KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(key.toCharArray())
        }
        // To the top window, as a TV sends keys to a dialog that is open.
        val window = rootViews().last()
        events.forEach { window.dispatchKeyEvent(it) }
        settle(wait)
        show("%02d-%s".format(n, key.filter { it.isLetterOrDigit() }))
    }

    /** Lets network answers, delays and animations run for [millis] of real time. */
    private fun settle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            Thread.sleep(40)
            compose.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.waitForIdle()
        }
    }

    private fun show(name: String) {
        val dir = File(System.getProperty("screens") ?: "target/screens").apply { mkdirs() }
        val decor = compose.activity.window.decorView
        val shot = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(shot)
        rootViews().forEach { view ->
            val at = IntArray(2).also(view::getLocationOnScreen)
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            view.draw(canvas)
            canvas.restore()
        }
        val file = File(dir, "$name.png")
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== $name  ($file)")
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { print(it, "") }
    }

    private fun print(node: SemanticsNode, indent: String) {
        val text = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
        val focused = node.config.getOrNull(SemanticsProperties.Focused) == true
        if (!text.isNullOrBlank()) println((if (focused) "> " else "  ") + indent + text)
        node.children.forEach { print(it, if (text.isNullOrBlank()) indent else "$indent  ") }
    }

    /** The activity's window and any dialog windows over it, bottom first. */
    @Suppress("UNCHECKED_CAST")
    private fun rootViews(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>
        return views.filter { it.isShown && it.width > 0 }
    }
}
