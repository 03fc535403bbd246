/*
 * Runs two NearbyMeshController nodes in one process and checks that they discover each other by
 * nickname. A chat_text sent from A reaches B with A's node id, nickname, text and message id,
 * whether B is addressed by nickname or by its node id inside an offline email. Stopping either
 * node ends delivery. A second test feeds MeshChatHandler a non-chat message and a message with no
 * sender, and checks that neither reaches the outbox.
 */
package ru.elvinex.mobile.chats

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.elvinex.mobile.data.ApiClient
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.data.ChatController
import ru.elvinex.mobile.data.OutboxItem
import ru.elvinex.mobile.data.OutboxStore
import ru.elvinex.mobile.mesh.NearbyMeshController
import ru.elvinex.mobile.ui.chat.MeshChatHandler

@RunWith(RobolectricTestRunner::class)
class NearbyMeshControllerTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * The nanoTime id keeps every item distinct, and all items use chat "c1".
     */
    private fun item(text: String) = OutboxItem("m${System.nanoTime()}", "c1", "", text, 0)

    @Test
    fun twoNodesFindEachOtherAndPassAChatTextUntilStopped() {
        // Unique names: other runs on this machine may be in reach too.
        val run = System.nanoTime().toString()
        val peersOfA = LinkedBlockingQueue<Set<String>>()
        val gotByB = LinkedBlockingQueue<Pair<String, JSONObject>>()
        // Only A reports peers, and only B records received messages with the sending node id.
        val a = NearbyMeshController(ctx, "A$run", "anna$run", { peersOfA.add(it) }, {}, { _, _ -> })
        val b = NearbyMeshController(ctx, "B$run", "boris$run", {}, {}, { from, json -> gotByB.add(from to json) })
        a.start()
        b.start()
        try {
            // Takes each peer-set update until Boris appears. A 10 s gap makes poll return null,
            // and !! fails the test.
            while ("boris$run" !in peersOfA.poll(10, TimeUnit.SECONDS)!!) Unit
            val sent = item("привет")
            // The nickname may be given with a leading "@".
            assertTrue(a.sendChatText("", "@boris$run", sent))
            val (from, json) = gotByB.poll(10, TimeUnit.SECONDS)!!
            assertEquals("A$run", from)
            assertEquals("chat_text", json.getString("type"))
            assertEquals("anna$run", json.getString("fromNick"))
            assertEquals("привет", json.getString("text"))
            assertEquals(sent.id, json.getString("clientMessageId"))
            // A node is also found by the node id in an offline peer email.
            assertTrue(a.sendChatText("offline.b$run@local", "", item("по id")))
            assertEquals("по id", gotByB.poll(10, TimeUnit.SECONDS)!!.second.getString("text"))
            // No peer matches either the email or the nickname, so nothing is sent and false is
            // returned.
            assertFalse(a.sendChatText("x@t.local", "nobody", item("мимо")))

            b.stop()
            a.sendChatText("", "boris$run", item("после стопа"))
            // With B stopped, nothing reaches B's callback within one second.
            assertNull(gotByB.poll(1, TimeUnit.SECONDS))
            a.stop()
            // A stopped node refuses to send.
            assertFalse(a.sendChatText("", "boris$run", item("остановлен")))
        } finally {
            // Stops both again, so stop() is called twice here on the normal path.
            a.stop()
            b.stop()
        }
    }

    @Test
    fun meshChatHandlerIgnoresForeignAndBlankMessages() {
        val api = ApiClient()
        fun register() = (api.register("Mesh", "m${System.nanoTime()}@t.local", "secret1", "") as ApiResult.Ok).data
        val peer = register()
        val user = register()
        val outbox = OutboxStore(ctx)
        val job = Job()
        // The handler's launches run on the calling thread until they suspend. The join below
        // waits for any that are still running.
        val scope = CoroutineScope(job + Dispatchers.Unconfined)
        val handler = MeshChatHandler(scope, ChatController(api, scope, user.email, onState = {}), outbox, user)
        // Messages whose type is not chat_text are dropped even when they name a known sender.
        handler("NODE-A", JSONObject().put("type", "ping").put("fromNick", peer.nickname).put("text", "x"))
        // A chat_text with no node id and no fromNick is dropped too.
        handler("", JSONObject().put("type", "chat_text").put("text", "без отправителя"))
        runBlocking { job.children.forEach { it.join() } }
        assertTrue(outbox.all(user.email).isEmpty())
    }
}
