/*
 * Drives two-user call scenarios under Robolectric against the server that ApiClient reaches. Each
 * Side registers its own account and holds the Compose states, the WebRTC holder, the recorder and
 * a log of received signal types, all shared by its ChatController and call overlay. connect puts
 * both sides into one composition, waits until the server reports both online and warms up the
 * dialog. Tests then click overlay buttons, which are told apart by the peer's nickname. They poll
 * with waitFor, which pumps the main looper so socket events arrive, and check overlay state,
 * event logs, toasts, dialogs and server records.
 */
package ru.elvinex.mobile.ui.chat

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.webrtc.SurfaceViewRenderer
import ru.elvinex.mobile.BuildConfig
import ru.elvinex.mobile.PendingIncomingCallStore
import ru.elvinex.mobile.call.CallAudioRecorder
import ru.elvinex.mobile.call.NativeWebRtcCall
import ru.elvinex.mobile.data.ApiClient
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.data.ChatController
import ru.elvinex.mobile.data.ChatItem
import ru.elvinex.mobile.ui.theme.ElvinexTheme

/**
 * Two users on the stand-in server: Alice on the chats screen (or, for the overlay's own cases, with a
 * ChatController and call overlay wired as the screen wires them), Bob always so wired.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class NativeCallTest {
    @get:Rule val rule = createComposeRule()

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * One client serves both users, so every registration, chat and call goes through the same
     * server.
     */
    private val api = ApiClient()

    /**
     * Inner class so each side reaches the rule, ctx and api of the test instance.
     */
    private inner class Side(name: String) {
        // nanoTime makes the email unique on every run, so registration never clashes with an
        // existing account; a non-Ok result fails the cast and aborts the test.
        val user = (api.register(name, "${name.lowercase()}${System.nanoTime()}@t.local", "pw12345", "") as ApiResult.Ok).data
        val nativeCall = mutableStateOf<NativeCallUi?>(null)
        val recordRequestPending = mutableStateOf(false)
        val micMuted = mutableStateOf(false)
        val actionHint = mutableStateOf<String?>(null)
        // A one-slot array serves as a mutable reference shared by onNativeCallEvent and
        // NativeCallLayer; tests expect slot 0 to be null once a call has ended.
        val webRtcRef = arrayOfNulls<NativeWebRtcCall>(1)
        val recorder = CallAudioRecorder(ctx)
        // Logs the signal's type when the payload carries a signal object (for example "offer" or
        // "candidate"), otherwise the event name (for example "call:ended"), so tests can wait for
        // either kind.
        val events = CopyOnWriteArrayList<String>()
        lateinit var controller: ChatController

        @Composable
        fun Layer() {
            val scope = rememberCoroutineScope()
            val context = LocalContext.current
            // remember keeps one controller across recompositions, and each composition stores it
            // in the field so tests can call StartOutgoingCall with it.
            controller = remember {
                // The lateinit local lets the onCallEvent lambda refer to the controller that is
                // still being built.
                lateinit var c: ChatController
                c = ChatController(
                    api, scope, user.email,
                    onState = {},
                    onIncomingCall = { showIncomingNativeCall(it, context, user, nativeCall) },
                    onCallEvent = { ev, p ->
                        events += p.optJSONObject("signal")?.optString("type") ?: ev
                        onNativeCallEvent(ev, p, recorder, webRtcRef, context, nativeCall, recordRequestPending, micMuted, scope, c, api, user, actionHint)
                    },
                )
                c
            }
            // Keyed on Unit, so the controller starts once on entering composition and stops only
            // when Layer leaves it; leavingTheScreenMidCallEndsItForBoth relies on that stop.
            DisposableEffect(Unit) {
                controller.start()
                onDispose { controller.stop() }
            }
            NativeCallLayer(recorder, webRtcRef, context, nativeCall, recordRequestPending, micMuted, scope, controller, api, user, actionHint)
        }

        /** This side's overlay is the dialog that shows the peer's name. */
        fun button(label: String, peer: Side) =
            rule.onNode(hasText(label) and hasAnyAncestor(hasAnyDescendant(hasText(peer.user.nickname))))
    }

    /**
     * JUnit builds a new instance for each test, so every test gets two freshly registered users.
     */
    private val alice = Side("Alice")
    private val bob = Side("Bob")

    /**
     * The users are new, so their first listed chat is the one connect created; it is null until a
     * chat exists.
     */
    private fun chatOf(side: Side) = (api.listChats(side.user.email) as ApiResult.Ok).data.firstOrNull()

    /** Both online (Alice as [aliceUi]), with a chat between them; returns Alice's side of it. */
    private fun connect(aliceUi: @Composable () -> Unit = { alice.Layer() }): ChatItem {
        api.createChat(alice.user.email, bob.user.nickname)
        rule.setContent { ElvinexTheme { aliceUi(); bob.Layer() } }
        // Waits until each user's chat list reports the other as online, which needs both
        // controllers connected.
        waitFor(15_000) { chatOf(alice)?.peerOnline == true && chatOf(bob)?.peerOnline == true }
        // One overlay shown and closed first, so loading the dialog does not eat the 4 s a call rings.
        bob.nativeCall.value = NativeCallUi("warm-up", "", "", "", video = false, incoming = true, status = "")
        rule.waitForIdle()
        // Setting the state back to null closes the warm-up overlay before any real call starts.
        bob.nativeCall.value = null
        // Fetched again after the wait so the returned item carries the current peerOnline state.
        return chatOf(alice)!!
    }

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Alice runs the real screen, which builds its own controller and overlay, so alice's Side
     * states stay unused; her overlay is still found by alice.button because it shows Bob's
     * nickname.
     */
    private fun showScreen() {
        connect { NativeChatsScreen(alice.user, api) }
        waitFor { shown(bob.user.nickname) }
    }

    /**
     * Requires a click action, so it matches the chat row rather than other text with the same
     * title.
     */
    private fun openChat(title: String) =
        rule.onNode(hasText(title) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)

    /** ChatController hands socket events on through the main looper, which the test thread runs. */
    private fun waitFor(ms: Long = 10_000, cond: () -> Boolean) {
        // Each round idles the main looper for 20 ms, lets Compose settle and then checks the
        // condition. The condition is checked before the deadline, so it always gets at least one
        // evaluation; past the deadline check throws IllegalStateException.
        val end = System.currentTimeMillis() + ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            rule.waitForIdle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "condition not met in $ms ms" }
            Thread.sleep(20)
        }
    }

    private fun bothClosed() = alice.nativeCall.value == null && bob.nativeCall.value == null

    @Test
    fun audioCallFromAChatRowConnectsAndHangUpClosesBoth() {
        showScreen()
        rule.onNodeWithContentDescription("Позвонить").performClick()
        // Bob's overlay exists and is marked incoming once the ring has reached him.
        waitFor { bob.nativeCall.value?.incoming == true }
        assertEquals(alice.user.email, bob.nativeCall.value?.peerEmail)

        bob.button("Принять", alice).performClick()
        // After Bob accepts, Alice's offer and her ICE candidate must both reach Bob.
        waitFor { "offer" in bob.events && "candidate" in bob.events }
        alice.button("Идёт разговор", bob).assertExists()

        alice.button("Завершить", bob).performClick()
        // Bob must receive call:ended and close his overlay.
        waitFor { "call:ended" in bob.events && bob.nativeCall.value == null }
        // No overlay on either side still offers hang-up.
        rule.onAllNodesWithText("Завершить").assertCountEquals(0)
        assertNull(bob.webRtcRef[0])
    }

    @Test
    fun videoCallFromTheTopBarRejectedByThePeerClosesWithTheReason() {
        showScreen()
        openChat(bob.user.nickname)
        rule.onNodeWithContentDescription("Видеовызов").performClick()
        // video = true on Bob's overlay shows that the top-bar button started a video call rather
        // than an audio one.
        waitFor { bob.nativeCall.value?.video == true }

        bob.button("Отклонить", alice).performClick()
        // Alice's side shows the rejection reason.
        waitFor { shown("Звонок отклонён") }
        rule.onAllNodesWithText("Завершить").assertCountEquals(0)
    }

    @Test
    fun incomingVideoCallRingsInTheScreenAndAcceptedBindsBothRenderersOnEachSide() {
        showScreen()
        // Bob calls from his wired Side, so Alice's real screen must ring.
        StartOutgoingVideoCall(ctx, bob.controller, bob.user, {}, bob.nativeCall)(chatOf(bob)!!)
        waitFor { shown("Входящий видеозвонок") }
        // The ringing call was also stored as pending, with the same callId that Bob's overlay
        // holds.
        assertEquals(bob.nativeCall.value?.callId, JSONObject(PendingIncomingCallStore.peekJson()).getString("callId"))

        alice.button("Принять", bob).performClick()
        waitFor { "answer" in bob.events }
        rule.waitForIdle()
        // Collects every renderer from the decor views of all dialogs still showing.
        val renderers = ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { renderersIn(it.window!!.decorView) }
        // Four renderers: a local one and a remote one on each of the two sides.
        assertEquals(4, renderers.size)
        assertTrue(renderers.all { it.background is ColorDrawable })

        bob.button("Завершить", alice).performClick()
        waitFor { shown("Звонок завершён") }
        rule.onAllNodesWithText("Завершить").assertCountEquals(0)
        // The same renderer objects, captured while the call was active, have lost their
        // ColorDrawable backgrounds after hang-up.
        assertTrue(renderers.none { it.background is ColorDrawable })
    }

    /**
     * Depth-first walk over the view tree that collects every SurfaceViewRenderer.
     */
    private fun renderersIn(v: View): List<SurfaceViewRenderer> = when (v) {
        is SurfaceViewRenderer -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { renderersIn(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun unansweredCallTimesOutAsTheServerSays() {
        val chat = connect()
        StartOutgoingCall(ctx, alice.controller, alice.user, {}, alice.nativeCall)(chat)
        // The outgoing status is set right away, before any server reply.
        assertEquals("Вызов…", alice.nativeCall.value?.status)
        // The server decides when an unanswered call times out and tells both sides; both overlays
        // must then be closed.
        waitFor(15_000) { "call:timeout" in alice.events && "call:timeout" in bob.events && bothClosed() }
        assertEquals("Нет ответа", alice.actionHint.value)
    }

    @Test
    fun approvedRecordingRunsAndItsWavReachesTheServerWhenTheCallEnds() {
        val chat = connect()
        StartOutgoingCall(ctx, alice.controller, alice.user, {}, alice.nativeCall)(chat)
        waitFor { bob.nativeCall.value != null }
        bob.button("Принять", alice).performClick()
        waitFor { alice.nativeCall.value?.phase == NativeCallPhase.Active }

        alice.button("Начать запись разговора", bob).performClick()
        // Bob is asked for consent.
        waitFor { bob.nativeCall.value?.recordUi == NativeCallRecordUi.ConsentNeeded }
        alice.button("Ожидание согласия на запись…", bob).assertExists()
        // Bob's microphone stays muted while consent is pending.
        assertTrue(bob.micMuted.value)

        bob.button("Дать согласие", alice).performClick()
        waitFor { alice.recorder.isRecording }
        // After consent Bob is unmuted, and only Alice, who asked, records.
        assertTrue(!bob.micMuted.value && !bob.recorder.isRecording)
        Thread.sleep(300) // a few 10 ms frames of the (silent) microphone reach the WAV

        alice.button("Завершить", bob).performClick()
        waitFor { alice.actionHint.value == "Запись разговора сохранена" }
        // Reads Alice's recording list straight from the web server over HTTP.
        val list = JSONObject(URL("${BuildConfig.WEB_BASE_URL}/api/call-record/list?email=${alice.user.email}").readText())
        val item = list.getJSONArray("items").getJSONObject(0)
        assertEquals(bob.user.email, item.getString("peerEmail"))
        assertEquals(chat.id, item.getString("chatId"))
        // A canonical WAV header is 44 bytes, so a larger file holds at least some audio data.
        assertTrue(item.getInt("size") > 44)
    }

    @Test
    fun leavingTheScreenMidCallEndsItForBoth() {
        // Toggling this removes Alice's Layer from composition in the middle of the call.
        val showAlice = mutableStateOf(true)
        val chat = connect { if (showAlice.value) alice.Layer() }
        StartOutgoingCall(ctx, alice.controller, alice.user, {}, alice.nativeCall)(chat)
        waitFor { bob.nativeCall.value != null }
        bob.button("Принять", alice).performClick()
        waitFor { "answer" in alice.events }

        // Leaving composition runs controller.stop and drops Alice's overlay, which must end the
        // call on both sides.
        showAlice.value = false
        waitFor { bothClosed() }
        assertNull(alice.webRtcRef[0])
        assertEquals("Звонок завершён", bob.actionHint.value)
    }

    @Test
    fun aCallThatCannotStartShowsNoOverlay() {
        // A mesh node (an @local address) offers no call from its row or its chat's top bar.
        val node = (api.register("Node", "offline.n${System.nanoTime()}@local", "pw12345", "") as ApiResult.Ok).data
        api.createChat(alice.user.email, node.nickname)
        rule.setContent { ElvinexTheme { NativeChatsScreen(alice.user, api) } }
        waitFor { shown(node.nickname) }
        rule.onNodeWithContentDescription("Позвонить").performClick()
        openChat(node.nickname)
        rule.onNodeWithContentDescription("Видеовызов").performClick()
        // Two toasts, one for the row's call button and one for the top bar's video button.
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals("Звонки доступны только через сервер", ShadowToast.getTextOfLatestToast())
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })

        val nativeCall = mutableStateOf<NativeCallUi?>(null)
        // This controller is never started, so it has no server connection.
        val offline = ChatController(api, kotlinx.coroutines.MainScope(), alice.user.email, onState = {})
        // The ChatItem is built by hand and needs no chat on the server, because the call fails
        // before any request is sent.
        StartOutgoingCall(ctx, offline, alice.user, {}, nativeCall)(ChatItem(id = "c1", peerEmail = bob.user.email, nickname = "bob"))
        assertEquals("Нет соединения с сервером", ShadowToast.getTextOfLatestToast())
        assertNull(nativeCall.value)
    }
}
