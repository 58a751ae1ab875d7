/*
 * Tests three UI pieces: PosterGrid's load-more trigger, qrMatrix's output read back with the
 * ZXing reader, and focus returning to a Browse card after its title is opened and left through
 * MainActivity.
 */
package net.draretec.tv.ui.components

import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import net.draretec.tv.MainActivity
import net.draretec.tv.TestApi
import net.draretec.tv.card
import net.draretec.tv.focused
import net.draretec.tv.data.api.TitleCard
import net.draretec.tv.page
import net.draretec.tv.press
import net.draretec.tv.waitFor
import net.draretec.tv.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class PosterGridTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun asksForMoreOnlyNearItsEnd() {
        // Sixty cards in six columns make ten rows, so the first frame, which must not ask for
        // more, is far from the end.
        val cards = (1..60).map { TitleCard(it, "t$it", "movie", "Title $it") }
        var asked = 0
        compose.setContent { PosterGrid(cards, onOpen = {}, columns = 6, onLoadMore = { asked++ }) }
        compose.waitForIdle()
        assertEquals(0, asked)
        // Scrolling to index 59, the last card, is what brings the grid near its end.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(59)
        compose.waitForIdle()
        assertEquals(true, asked > 0)
    }

    @Test
    fun theQrMatrixEncodesTheUrl() {
        val url = "https://draretec.example/activate?code=ABCD-1234"
        val matrix = qrMatrix(url)
        // Each module becomes a 4×4 block of pixels, giving the reader a clear image to binarize.
        val side = matrix.width * 4
        // Pixel index it maps to column it % side and row it / side, each divided by 4 to find its
        // module. For example, it = side*5 + 9 reads matrix[2, 1]. Set modules are opaque black,
        // and the rest are -1, which is opaque white.
        val pixels = IntArray(side * side) { if (matrix[it % side / 4, it / side / 4]) 0xFF000000.toInt() else -1 }
        val bitmap = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(side, side, pixels)))
        assertEquals(url, QRCodeReader().decode(bitmap).text)
    }
}

/** Opening a title from a Browse tab and coming back puts focus on the card it was opened from. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class FocusRestoreTest {
    /**
     * Eight movies fit on one page, and details exist only for m6, the one the test opens.
     */
    private val api = TestApi()
        .json("GET home", """{"rows":[]}""")
        .json("GET genres", """{"genres":[]}""")
        .json("GET titles", page((1..8).map { card("m$it", "Movie $it") }))
        .json("GET titles/m6", """{"title":{"id":6,"slug":"m6","type":"movie","title":"Sixth","plot":"Plot six."}}""")
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(api).around(compose)

    @Test
    fun backFromATitleRestoresFocusToItsCard() {
        compose.waitForText("Movies")
        compose.onNodeWithText("Movies").performClick()
        compose.waitForText("Movie 6")
        compose.onNodeWithText("Movie 6").performClick()
        compose.waitForText("Plot six.")
        compose.press(KeyEvent.KEYCODE_BACK)
        // Focus must land on the opened card itself, not merely somewhere in the grid.
        compose.waitFor { compose.focused("Movie 6") }
    }
}
