/*
 * Checks that each local store survives being reopened. Every test writes through one instance and
 * reads through a new one over the same application context, so only what reached storage counts.
 * Along the way it pins the normalising each store does: emails and the language trimmed and
 * lower-cased, an unknown tone replaced, and presence and inline file data dropped from the chat
 * cache. A separate test reads the manifest and the backup rule XML to check that the session file
 * is excluded.
 */
package ru.elvinex.mobile.data

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import java.io.File
import org.xmlpull.v1.XmlPullParser
import ru.elvinex.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun sessionIsReadBackByANewStore() {
        SessionStore(ctx).save(UserSession(id = 7, email = "a@b.c", nickname = "anna"))
        assertEquals("anna", SessionStore(ctx).read()?.nickname)
    }

    @Test
    fun sessionIsLeftOutOfBackupsAndDeviceTransfers() {
        // The manifest's two rule files, fullBackupContent up to Android 11 and dataExtractionRules from 12.
        val application = File("src/main/AndroidManifest.xml").readText().substringAfter("<application").substringBefore(">")
        for ((attribute, id) in listOf("fullBackupContent" to R.xml.backup_rules, "dataExtractionRules" to R.xml.data_extraction_rules)) {
            // The attribute must name the same XML resource that the test then parses.
            assertTrue(attribute, application.contains("android:$attribute=\"@xml/${ctx.resources.getResourceEntryName(id)}\""))
            val rules = ctx.resources.getXml(id)
            // Walks the pull parser to END_DOCUMENT and collects the path of every exclude
            // element.
            val excluded = generateSequence { rules.next().takeIf { it != XmlPullParser.END_DOCUMENT } }
                .filter { it == XmlPullParser.START_TAG && rules.name == "exclude" }.map { rules.getAttributeValue(null, "path") }.toList()
            assertTrue(attribute, "elvinex_session.xml" in excluded)
        }
    }

    @Test
    fun outboxKeepsItemsUntilTheServerHasThem() {
        // Enqueued under an upper-case email and read back under lower case, so the store ignores
        // the email's case.
        val item = OutboxStore(ctx).enqueue("A@t.local", "c1", "P@t.local", "hi")
        assertEquals(listOf(item), OutboxStore(ctx).pendingServer("a@t.local"))
        // Once the server has the item, it leaves the store entirely, not just the pending list.
        OutboxStore(ctx).markServerSynced("a@t.local", item.id)
        assertTrue(OutboxStore(ctx).all("a@t.local").isEmpty())
    }

    @Test
    fun chatCacheIsReadBackWithoutPresenceAndInlineFiles() {
        // A data: URL marks an inline file; the cache keeps an empty fileUrl in its place.
        val msg = ChatMessage("m1", "in", 5, kind = "file", fileName = "a.png", fileUrl = "data:image/png;base64,AA", fileSize = 1)
        val chat = ChatItem("c1", "p@t.local", nickname = "p", peerOnline = true, updatedAt = 9, lastReadMarker = "m1", messages = listOf(msg))
        ChatCacheStore(ctx).save("A@t.local", listOf(chat))
        val expected = chat.copy(peerOnline = false, messages = listOf(msg.copy(fileUrl = "")))
        assertEquals(listOf(expected), ChatCacheStore(ctx).load(" a@t.local"))
    }

    @Test
    fun appSettingsAreReadBackNormalized() {
        AppSettingsStore(ctx).apply {
            setUiLang("a@t.local", " EN ")
            setLayoutMode("a@t.local", "tablet")
            // The unknown call tone reads back as classic, while the known pulse is kept as the
            // message tone.
            setSound("a@t.local", AppSoundSettings(true, "pulse", "bogus", "Europe/Moscow"))
        }
        val store = AppSettingsStore(ctx)
        assertEquals("en" to "tablet", store.uiLang("a@t.local") to store.layoutMode("a@t.local"))
        assertEquals(AppSoundSettings(true, "pulse", "classic", "Europe/Moscow"), store.sound("a@t.local"))
    }

    @Test
    fun nodeIdentityTakesThePendingParentAndIsReadBack() {
        // A parent set before any identity exists goes into the identity that getOrCreate makes,
        // and is then cleared.
        NodeIdentityStore(ctx).setPendingParent("PARENT", listOf("ROOT"))
        val made = NodeIdentityStore(ctx).getOrCreate(" Les ")
        // The chain is the pending chain, then the parent, then the new node itself.
        assertEquals(listOf("ROOT", "PARENT", made.nodeId), made.installChain)
        assertEquals(made, NodeIdentityStore(ctx).get())
        assertNull(NodeIdentityStore(ctx).peekPendingParent())
    }

    @Test
    fun transportModeIsReadBack() {
        TransportModeStore(ctx).set(TransportMode.BLUETOOTH)
        assertEquals(TransportMode.BLUETOOTH, TransportModeStore(ctx).get())
    }
}
