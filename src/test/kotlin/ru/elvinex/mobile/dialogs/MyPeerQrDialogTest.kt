/*
 * Renders MyPeerQrDialog under ElvinexTheme in a Compose test and checks what it shows and sends.
 * One test draws the dialog's window into a bitmap, decodes the QR with ZXing and compares it with
 * PeerQr.encode for the same user and node id. The other presses the share and scan buttons, then
 * inspects the started chooser and the scan callback count. NATIVE graphics mode makes the drawing
 * produce real pixels for the decoder.
 */
package ru.elvinex.mobile.dialogs

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import ru.elvinex.mobile.data.UserSession
import ru.elvinex.mobile.mesh.PeerQr
import ru.elvinex.mobile.ui.chat.MyPeerQrDialog
import ru.elvinex.mobile.ui.theme.ElvinexTheme

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MyPeerQrDialogTest {
    @get:Rule val rule = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val user = UserSession(email = "anna@t.local", name = "Анна", nickname = "@anna")
    private val nodeId = "NODE7K2Q"
    /**
     * Incremented by the dialog's onScanRequest.
     */
    private var scans = 0

    private fun show() = rule.setContent {
        ElvinexTheme { MyPeerQrDialog(user, nodeId, onDismiss = {}, onScanRequest = { scans++ }) }
    }

    @Test
    fun qrHoldsThisUsersPeerLink() {
        show()
        // The dialog's window drawn into a bitmap; the decoder finds the QR among the texts.
        val decor = ShadowDialog.getLatestDialog().window!!.decorView
        // The bitmap is as large as the whole decor view, so the QR is found wherever the dialog
        // places it.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val argb = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(argb, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // ZXing takes the ARGB pixels as luminance, and HybridBinarizer turns them black and white
        // for the reader.
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, argb)
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
        assertEquals(PeerQr.encode(user, nodeId), text)
        // The decoded payload drops the leading @ of the session nickname.
        assertEquals("anna", PeerQr.decode(text)?.bestNickname)
        rule.onNodeWithText("@anna").assertExists()
    }

    @Test
    fun shareInviteSendsTheIdAndScanAsksTheCaller() {
        show()
        rule.onNodeWithText("Поделиться ссылкой").performClick()
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The untyped getParcelableExtra is deprecated on newer API levels.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared text is the nickname with its @, then the node id on the next line.
        assertEquals("@anna\n$nodeId", send.getStringExtra(Intent.EXTRA_TEXT))
        rule.onNodeWithText("Сканировать QR").performClick()
        assertEquals(1, scans)
    }
}
