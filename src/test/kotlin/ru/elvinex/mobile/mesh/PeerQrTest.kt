/*
 * Pins PeerQr's formats. encode and decode round-trip a user into a PeerQrPayload, and decode also
 * accepts a profile URL under /u/ and a JSON object. extractNickname pulls a nickname out of free
 * text. toBitmap yields a QR that ZXing reads back as the same text.
 */
package ru.elvinex.mobile.mesh

import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.elvinex.mobile.data.UserSession

@RunWith(RobolectricTestRunner::class)
class PeerQrTest {
    private val user = UserSession(email = "a@t.local", name = "Анна Ли", nickname = "@anna", publicSlug = "anna-li")
    private val nodeId = "01HZX5A8M3Q7W9E2R4T6Y8U0IP"

    @Test
    fun encodedPeerDecodesToTheSamePeer() {
        // The decoded payload carries the node id, the nickname without its @, the slug and the
        // name.
        assertEquals(
            PeerQrPayload(1, nodeId, "anna", "anna-li", "Анна Ли"),
            PeerQr.decode(PeerQr.encode(user, nodeId)),
        )
    }

    @Test
    fun profileLinksAndJsonDecode() {
        // A /u/<name> link gives both nickname and slug from the first segment after /u/; later
        // segments are ignored.
        assertEquals(
            PeerQrPayload(nickname = "ivan", slug = "ivan"),
            PeerQr.decode("https://example.org/u/ivan/posts"),
        )
        // The path comes decoded once: a percent sign and a plus stay as they are.
        assertEquals(
            PeerQrPayload(nickname = "a+b%c", slug = "a+b%c"),
            PeerQr.decode("https://example.org/u/a+b%25c"),
        )
        assertEquals(
            PeerQrPayload(nodeId = nodeId, nickname = "bob"),
            PeerQr.decode("""{"nodeId":"$nodeId","nickname":"bob"}"""),
        )
        // A JSON object with only a slug, or a URL outside /u/, decodes to null.
        assertNull(PeerQr.decode("""{"slug":"only-slug"}"""))
        assertNull(PeerQr.decode("https://example.org/chat/1"))
    }

    @Test
    fun nicknameIsFoundInSharedText() {
        // The nickname is found inside the invite text, inside an encoded payload within a
        // sentence, after an @ in free text, and as a bare word with its spaces trimmed.
        assertEquals("anna", PeerQr.extractNickname(PeerQr.inviteShareText(user, nodeId)))
        assertEquals("anna", PeerQr.extractNickname("Мой контакт: ${PeerQr.encode(user, nodeId)} — пиши"))
        assertEquals("kate", PeerQr.extractNickname("Ник: @kate, ID 42"))
        assertEquals("plain", PeerQr.extractNickname("  plain "))
    }

    @Test
    fun bitmapIsAReadableQrOfTheText() {
        val text = PeerQr.encode(user, nodeId)
        val bmp = PeerQr.toBitmap(text)
        val pixels = IntArray(bmp.width * bmp.height)
        // getPixels gives ARGB ints, the layout that RGBLuminanceSource reads.
        bmp.getPixels(pixels, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, pixels)))
        assertEquals(text, QRCodeReader().decode(image).text)
    }
}
