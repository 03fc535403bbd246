/*
 * Drives ChatController end to end between two registered users. Each Side wraps one user with its
 * own controller, a coroutine scope on the main dispatcher, an OutboxStore and a ChatCacheStore,
 * and records every state publish and typing peer the controller reports. pair() starts two sides,
 * waits until both have published their start loads, and has the first create a chat by the
 * second's nickname, so each test begins with a chat that both ends know. Local state is asserted
 * right after a suspend call run through runBlocking. Anything that must travel to the peer is
 * polled with await, which runs the main looper where the callbacks land.
 */
package ru.elvinex.mobile.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.elvinex.mobile.BuildConfig

/** Two users, each with a ChatController (own scope, real OutboxStore and ChatCacheStore), on the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ChatControllerTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Every Side adds itself here when it is built, so stopAll stops its controller and cancels
     * its scope even when a test fails midway.
     */
    private val running = mutableListOf<Side>()

    private inner class Side(val user: UserSession = newUser(), api: ApiClient = ApiClient()) {
        var chats = emptyList<ChatItem>()
        val typing = mutableListOf<String>()
        // Number of onState publishes so far; awaitStartLoads polls it.
        var states = 0
        val outbox = OutboxStore(ctx)
        // The main dispatcher posts work to the main looper, which await drains while it polls.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        // start() runs at construction, so a Side is live as soon as it exists.
        val c = ChatController(api, scope, user.email, outbox, ChatCacheStore(ctx), onState = { chats = it; states++ }, onTypingPeer = { typing += it })
            .also { it.start(); running += this }
        fun chat(id: String) = chats.first { it.id == id }
        fun stop() { c.stop(); scope.cancel() }
        // A fresh user's start publishes twice: its full refresh and the socket's sync on register. Once both
        // have landed, no answer sent before a change can overwrite it.
        fun awaitStartLoads() = await { states >= 2 }
    }

    @After
    fun stopAll() = running.forEach { it.stop() }

    /**
     * Blocks the test thread on one suspend call; its ApiResult is then unwrapped with ok() or
     * err().
     */
    private fun <T> run(block: suspend () -> T): T = runBlocking { block() }

    private fun pair(): Triple<Side, Side, String> {
        val a = Side()
        val b = Side()
        a.awaitStartLoads()
        b.awaitStartLoads()
        // Later changes reach b only over the socket (the 12 s poll never fires here).
        val chatId = run { a.c.createByNickname("@" + b.user.nickname) }.ok().id
        // b learns of the new chat only through a socket push.
        await { b.chats.isNotEmpty() }
        return Triple(a, b, chatId)
    }

    @Test
    fun textAndTypingReachThePeerOverTheSocket() {
        val (a, b, chatId) = pair()
        // The spaces around the text are trimmed before storing, as the assertion on a's own copy
        // shows.
        run { a.c.sendText(chatId, " привет ") }.ok()
        // A send the server accepted leaves nothing waiting in the outbox.
        assertTrue(a.outbox.pendingServer(a.user.email).isEmpty())
        assertEquals("out" to "привет", a.chat(chatId).messages.single().let { it.dir to it.text })
        await { b.chats.any { c -> c.peerOnline && c.messages.any { it.dir == "in" && it.text == "привет" } } }
        a.c.emitTyping(b.user.email, true)
        await { a.user.email in b.typing }
    }

    @Test
    fun aRepeatedStartLeavesNoSocketOnlineAfterStop() {
        val (a, b, chatId) = pair()
        // A second start on a running controller; after a's stop, b's full refresh must eventually
        // show a offline, so neither start left a socket registered.
        a.c.start()
        a.stop()
        // Each poll forces a full refresh on b, so presence is read from the server and not from
        // an earlier push.
        await { run { b.c.refresh(full = true) }; !b.chat(chatId).peerOnline }
    }

    @Test
    fun reactionDeletionForBothAndReadMarkerReachThePeer() {
        val (a, b, chatId) = pair()
        run { a.c.sendText(chatId, "one") }.ok()
        run { a.c.sendText(chatId, "two") }.ok()
        await { b.chats.any { it.messages.size == 2 } }
        // Messages arrive in send order, so one is the first text and two the second.
        val (one, two) = b.chat(chatId).messages
        run { b.c.react(chatId, one.id, "👍") }.ok()
        // Deleting for both removes two from b's list; the await then expects one alone, now
        // carrying b's reaction.
        run { a.c.deleteMessage(chatId, two.id, forPeer = true) }.ok()
        await { b.chat(chatId).messages == listOf(one.copy(reaction = "👍")) }
        // Opening the chat sets the read marker to the last message, one, and a then sees its copy
        // with status read.
        run { b.c.openChat(chatId) }
        assertEquals(one.id, b.chat(chatId).lastReadMarker)
        await { a.chat(chatId).messages.single().let { it.reaction == "👍" && it.status == "read" } }
    }

    @Test
    fun blockHideOnlineAndDeleteChat() {
        val (a, b, chatId) = pair()
        await { b.chats.any { it.peerOnline } }
        // Hiding a's online status makes b see a as offline even though a stays connected.
        run { a.c.setHideMyOnline(chatId, true) }.ok()
        assertTrue(a.chat(chatId).hideMyOnline)
        await { !b.chat(chatId).peerOnline }
        run { b.c.setBlocked(chatId, true) }.ok()
        assertTrue(b.chat(chatId).blockedIncoming)
        // Once b has blocked, a's send fails with USER_BLOCKED and nothing is added to a's message
        // list.
        assertEquals("USER_BLOCKED", run { a.c.sendText(chatId, "hi") }.err().code)
        assertTrue(a.chat(chatId).messages.isEmpty())
        // Deleting the chat on a's side removes it only there; b still lists it.
        run { a.c.deleteChat(chatId) }.ok()
        assertTrue(a.chats.isEmpty())
        await { b.chats.single().id == chatId }
    }

    @Test
    fun fileGoesUpInChunksAndIsForwardedWithText() {
        val (a, _, chatId) = pair()
        val c = newUser()
        val otherId = run { a.c.createByNickname(c.nickname) }.ok().id
        // 1,500,000 bytes: the progress list shows a first chunk ending at 1,048,576 and a second
        // at the full size.
        val bytes = ByteArray(1_500_000) { (it % 251).toByte() }
        val file = File(ctx.cacheDir, "doc.bin").apply { writeBytes(bytes) }
        val progress = mutableListOf<Long>()
        // The preview texts show that a captioned file goes out as two messages: the file under
        // its name, then the caption.
        run { a.c.sendFile(chatId, file, "doc.bin", "application/pdf", caption = "caption") { done, _ -> progress += done } }.ok()
        assertEquals(listOf(1_048_576L, 1_500_000L), progress)
        val sent = a.chat(chatId).messages
        assertEquals(listOf("doc.bin", "caption"), sent.map { it.previewText })
        assertArrayEquals(bytes, httpGet(a.c.mediaUrl(sent[0].fileUrl)))
        // Forwarding the two messages gives three in the other chat: a header naming the sender,
        // the file, and the caption under the header on its own line.
        run { a.c.forwardMessages(chatId, otherId, sent, "Anna", "Boris") }.ok()
        val got = a.chat(otherId).messages
        val from = "Вам переслали сообщение от Anna"
        assertEquals(listOf(from, "doc.bin", "$from\ncaption"), got.map { it.previewText })
        assertEquals("application/pdf", got[1].fileMime)
        // The forwarded file keeps its MIME type and serves the same bytes as the original.
        assertArrayEquals(bytes, httpGet(a.c.mediaUrl(got[1].fileUrl)))
    }

    @Test
    fun favoriteIsToggledListedAndRemoved() {
        val (a, _, chatId) = pair()
        run { a.c.sendText(chatId, "keep") }.ok()
        // toggleFavorite returns the new state, which is true after the first toggle.
        assertEquals(true, run { a.c.toggleFavorite(chatId, a.chat(chatId).messages.single().id) }.ok())
        val api = ApiClient()
        val fav = api.listFavorites(a.user.email).ok().single()
        assertEquals(chatId to "keep", fav.chatId to fav.preview)
        // removeFavorite answers with the remaining favourites, which is empty here.
        assertTrue(api.removeFavorite(a.user.email, fav.id).ok().isEmpty())
    }

    @Test
    fun textSentOfflineIsShownPendingThenDeliveredOnTheNextStart() {
        val me = newUser()
        val peer = newUser()
        val online = Side(me)
        online.awaitStartLoads()
        val chatId = run { online.c.createByNickname(peer.nickname) }.ok().id
        await { ChatCacheStore(ctx).load(me.email).isNotEmpty() }
        online.stop()

        // Same user, but the trailing port of the base URL is replaced with 1, so every request of
        // this client fails to connect.
        val offline = Side(me, ApiClient(BuildConfig.WEB_BASE_URL.replace(Regex(":\\d+$"), ":1")))
        // With the server unreachable, the chat list can come only from the ChatCacheStore that
        // the online run filled.
        await { offline.chats.isNotEmpty() }
        run { offline.c.sendText(chatId, "later") }.ok()
        val item = offline.outbox.pendingServer(me.email).single()
        // An unsent text shows in the chat with id local-<outbox id> and status pending.
        assertEquals("local-${item.id}" to "pending", offline.chat(chatId).messages.single().let { it.id to it.status })
        offline.stop()

        // A normal client for the same user empties the outbox on start; the delivered message
        // takes the outbox item's id and turns sent.
        val again = Side(me)
        await { again.outbox.pendingServer(me.email).isEmpty() }
        await { again.chats.any { c -> c.messages.any { it.id == item.id && it.status == "sent" } } }
    }
}
