/*
 * Renders NativeChatsScreen by itself in a ComponentActivity and drives it against live ApiClient
 * users. Each test builds users and chats through the API, opens the screen with show(), and acts
 * through semantics: clicks, long presses, and text input. It then polls the server, with chatOf,
 * texts and msg, until the expected state appears. The openId and inviteNick states let a test
 * restart the screen with different initial arguments. Started activities, such as the file
 * picker, QR scan, share and view intents, are caught and answered through Robolectric's activity
 * shadow.
 */
package ru.elvinex.mobile.chats

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.elvinex.mobile.data.ApiClient
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.data.ChatController
import ru.elvinex.mobile.data.ChatItem
import ru.elvinex.mobile.data.OutboxItem
import ru.elvinex.mobile.data.TransportMode
import ru.elvinex.mobile.data.UserSession
import ru.elvinex.mobile.mesh.NearbyMeshController
import ru.elvinex.mobile.mesh.PeerQr
import ru.elvinex.mobile.ui.chat.NativeChatsScreen
import ru.elvinex.mobile.ui.theme.ElvinexTheme

@RunWith(RobolectricTestRunner::class)
class NativeChatsScreenTest {
    /**
     * An Android rule is needed so that rule.activity exists for shadowOf and as a Context.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val api = ApiClient()
    /**
     * Built from the field initialiser, so each test gets a new signed-up user.
     */
    private val me = newUser("me")
    /**
     * Read inside key() in show(). Setting either one discards the screen and composes it again
     * with the new initial arguments.
     */
    private val openId = mutableStateOf<String?>(null)
    private val inviteNick = mutableStateOf<String?>(null)

    private fun <T> ok(r: ApiResult<T>): T = (r as ApiResult.Ok).data
    /**
     * The nickname is the name plus the last five digits of nanoTime, and the email uses the full
     * nanoTime. This keeps users distinct across tests that share one server.
     */
    private fun newUser(name: String): UserSession =
        ok(api.register(name + System.nanoTime() % 100000, "u${System.nanoTime()}@t.local", "secret1", ""))

    /** The peer opens a chat with [me] and sends [texts]; returns the chat as [me] sees it. */
    private fun chatFrom(peer: UserSession, vararg texts: String): ChatItem {
        // The peer creates the chat with me by nickname, then sends each text as the peer.
        val chat = ok(api.createChat(peer.email, me.nickname)).chat!!
        texts.forEach { api.sendText(peer.email, chat.id, it) }
        return chatOf(me, peer)!!
    }

    /**
     * Returns null when owner has no chat with peer, as after «Удалить чат».
     */
    private fun chatOf(owner: UserSession, peer: UserSession) = ok(api.listChats(owner.email)).firstOrNull { it.peerEmail == peer.email }
    /**
     * Returns an empty list, not null, when the chat is missing.
     */
    private fun texts(owner: UserSession, peer: UserSession) = chatOf(owner, peer)?.messages.orEmpty().map { it.text }
    /**
     * single() fails if no message, or more than one message, has exactly this text.
     */
    private fun msg(peer: UserSession, text: String) = chatOf(me, peer)!!.messages.single { it.text == text }

    /**
     * Both initial values are re-read whenever either state changes, because key() recomposes the
     * screen from scratch.
     */
    private fun show(mode: TransportMode = TransportMode.SERVER) = rule.setContent {
        ElvinexTheme {
            key(openId.value, inviteNick.value) {
                NativeChatsScreen(me, api, initialOpenChatId = openId.value, initialInviteNick = inviteNick.value, embedded = true, transportMode = mode)
            }
        }
    }

    /**
     * openId must be set before show(), so the first composition already opens the chat.
     */
    private fun open(chat: ChatItem, waitFor: String) {
        openId.value = chat.id
        show()
        waitShown(waitFor)
    }

    /**
     * Substring matching lets a row be found by part of its preview or title.
     */
    private fun shown(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun waitShown(text: String) = rule.waitUntil(10_000) { shown(text) }
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(10_000, condition)
    private fun node(text: String) = rule.onAllNodes(hasText(text, substring = true) and hasClickAction()).onLast()
    // Through the semantics action: a row's centre may lie on one of its buttons.
    private fun click(text: String) = node(text).performSemanticsAction(SemanticsActions.OnClick)
    private fun longPress(text: String) = node(text).performSemanticsAction(SemanticsActions.OnLongClick)
    /**
     * Picks the first editable field containing label. Once typed into, a field can be found by
     * its own text, as with "nobody" below.
     */
    private fun field(label: String) = rule.onAllNodes(hasText(label, substring = true) and hasSetTextAction()).onFirst()
    /**
     * Drains the shadow's queue of started intents. A call with no use of the result only clears
     * the queue.
     */
    private fun startedActivities() = generateSequence { shadowOf(rule.activity).nextStartedActivity }.toList()

    @Test
    fun listShowsPeersFiltersAndOpensAChat() {
        val anna = newUser("anna")
        val boris = newUser("boris")
        chatFrom(anna, "Привет от Анны")
        chatFrom(boris, "Борис на связи")
        show()
        waitShown("Привет от Анны")
        assertTrue(shown(anna.nickname) && shown(boris.nickname) && shown("Борис на связи"))
        // A leading "@" in the search box filters the list by nickname.
        field("Поиск").performTextInput("@" + boris.nickname)
        waitFor { !shown(anna.nickname) }
        assertTrue(shown("Борис на связи"))
        click(boris.nickname)
        waitShown("Сообщение")
        assertTrue(shown("Борис на связи"))
    }

    @Test
    fun preselectedChatAndInviteNicknameOpen() {
        val anna = newUser("anna")
        val boris = newUser("boris")
        open(chatFrom(anna, "Анна ждёт"), "Анна ждёт")
        assertTrue(shown("Сообщение"))
        // Opening marks the chat read.
        waitFor { chatOf(me, anna)!!.unreadCount() == 0 }
        openId.value = null
        // Clearing openId and setting inviteNick recomposes the screen, and it opens a chat with
        // Boris.
        inviteNick.value = boris.nickname
        waitFor { shown("Сообщение") && shown(boris.nickname) && !shown("Анна ждёт") }
        assertTrue(chatOf(me, boris) != null)
    }

    @Test
    fun newChatByNicknameOrInviteTextAndTheServersRefusal() {
        val anna = newUser("anna")
        val boris = newUser("boris")
        show()
        click("New chat")
        field("@ник").performTextInput("nobody${System.nanoTime()}")
        click("Создать")
        waitShown("Пользователь не найден")
        // The field is found by its typed text and cleared before the next nickname.
        field("nobody").performTextClearance()
        field("@ник").performTextInput("@" + anna.nickname)
        click("Создать")
        waitFor { shown("Сообщение") && shown(anna.nickname) }
        rule.onNodeWithContentDescription("Назад").performClick()
        click("New chat")
        field(anna.nickname).performTextClearance()
        // The full invite share text, not just a nickname, is accepted in the nickname field.
        field("@ник").performTextInput(PeerQr.inviteShareText(boris, "01HNODE"))
        click("Создать")
        waitFor { shown("Сообщение") && shown(boris.nickname) }
        assertTrue(chatOf(me, anna) != null && chatOf(me, boris) != null)
    }

    @Test
    fun composerSendsThePeerAnswersAndTypes() {
        val anna = newUser("anna")
        val chat = chatFrom(anna, "Начнём")
        open(chat, "Начнём")
        field("Сообщение").performTextInput("Первое")
        click("Отправить")
        waitFor { "Первое" in texts(anna, me) }
        field("Сообщение").performTextInput("Второе")
        // The keyboard's send action also sends.
        field("Второе").performImeAction()
        waitFor { "Второе" in texts(anna, me) }
        api.sendText(anna.email, chat.id, "Ответ Анны")
        waitShown("Ответ Анны")
        // A second controller for Anna on its own scope pushes a typing event to me over its
        // socket.
        val annaScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val annaSide = ChatController(api, annaScope, anna.email, onState = {})
        annaSide.start()
        try {
            // Typing is only emitted once the socket is connected.
            waitFor { annaSide.isSocketConnected() }
            annaSide.emitTyping(me.email, true)
            waitShown("печатает…")
        } finally {
            annaSide.stop()
            annaScope.cancel()
        }
    }

    @Test
    fun messageActionsReactFavoriteDeleteAndForward() {
        val anna = newUser("anna")
        val boris = newUser("boris")
        chatFrom(boris, "Чат Бориса")
        val chat = chatFrom(anna, "раз", "два", "три")
        api.sendText(me.email, chat.id, "моё")
        open(chat, "моё")
        // The long press opens the message actions, then an action is picked by its label.
        longPress("раз"); click("👍")
        waitFor { msg(anna, "раз").reaction == "👍" }
        longPress("раз"); click("✕")
        // «✕» clears the reaction to an empty string, not to null.
        waitFor { msg(anna, "раз").reaction == "" }
        longPress("раз"); click("В избранное")
        waitFor { ok(api.listFavorites(me.email)).any { it.sourceMessageId == msg(anna, "раз").id } }
        longPress("два"); click("Удалить у меня")
        waitFor { "два" !in texts(me, anna) }
        // «Удалить у меня» removes the message only from my side; Anna still has «два».
        assertTrue("два" in texts(anna, me))
        longPress("моё"); click("Удалить у всех")
        waitFor { "моё" !in texts(anna, me) }
        longPress("три"); click("Удалить через 1 ч")
        // Timed deletion sets expireAt. Cancelling it resets expireAt to 0.
        waitFor { msg(anna, "три").expireAt > 0 }
        longPress("три"); click("Отменить автоудаление")
        waitFor { msg(anna, "три").expireAt == 0L }
        // One message forwarded from its actions, then two selected ones.
        longPress("раз"); click("Переслать")
        // The first «Переслать» is the action and opens the dialog. The second, matched by onLast,
        // confirms it.
        click("Переслать")
        // A forwarded text ends in a newline and the original text, so the count finds each
        // forward of «раз».
        waitFor { texts(me, boris).count { it.endsWith("\nраз") } == 1 }
        rule.onNodeWithContentDescription("Назад").performClick()
        // Reopens Anna's chat through its list row, found by «три».
        click("три")
        // «Выбрать» starts a selection holding «раз», and clicking «три» adds it.
        longPress("раз"); click("Выбрать")
        click("три")
        click("Переслать")
        click("Переслать")
        waitFor { texts(me, boris).count { it.endsWith("\nраз") } == 2 && texts(me, boris).any { it.endsWith("\nтри") } }
        // A typed nickname, not the chat preselected in the dialog, gets the message.
        val carol = newUser("carol")
        rule.onNodeWithContentDescription("Назад").performClick()
        click("три")
        longPress("раз"); click("Переслать")
        field("@ник").performTextInput("@" + carol.nickname)
        click("Переслать")
        waitFor { texts(me, carol).any { it.endsWith("\nраз") } }
        // Boris's count is unchanged, so the forward went only to Carol.
        assertEquals(2, texts(me, boris).count { it.endsWith("\nраз") })
    }

    @Test
    fun pickedFileUploadsAndOpensForViewing() {
        val anna = newUser("anna")
        open(chatFrom(anna, "Жду файл"), "Жду файл")
        click("📎")
        // The 📎 button starts ACTION_OPEN_DOCUMENT for a result. The test answers it with a file
        // Uri.
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        val picked = File(rule.activity.cacheDir, "notes.txt").apply { writeText("заметки") }
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        waitShown("notes.txt")
        waitFor { chatOf(anna, me)!!.messages.any { it.fileName == "notes.txt" } }
        // Clears intents started so far, so that only the view intent from the next click is
        // caught.
        startedActivities()
        click("notes.txt")
        val view = startedActivities().single { it.action == Intent.ACTION_VIEW }
        // The file message has empty text, which is why msg finds it with "". The view intent
        // carries the resolved media URL.
        assertEquals(api.resolveMediaUrl(msg(anna, "").fileUrl), view.dataString)
    }

    @Test
    fun chatMenusBlockHideOnlineShowTheProfileShareAndDelete() {
        val anna = newUser("anna")
        api.updateProfile(anna.email, "Анна", "Люблю чай", "")
        open(chatFrom(anna, "Привет"), "Привет")
        click("⋯"); click("Заблокировать")
        waitFor { chatOf(me, anna)!!.blockedIncoming }
        click("⋯"); click("Разблокировать")
        waitFor { !chatOf(me, anna)!!.blockedIncoming }
        click("⋯"); click("Профиль собеседника")
        waitShown("Люблю чай")
        // onNode requires exactly one toggle on the profile screen, the one for hiding my online
        // status.
        rule.onNode(isToggleable()).performClick()
        waitFor { chatOf(me, anna)!!.hideMyOnline }
        click("Готово")
        rule.onNodeWithContentDescription("Назад").performClick()
        waitShown("Поиск")
        click("⋯"); click("Показывать мой онлайн")
        waitFor { !chatOf(me, anna)!!.hideMyOnline }
        // onFirst picks the list's own «⋯» menu, not a later match.
        rule.onAllNodes(hasText("⋯")).onFirst().performClick()
        click("Поделиться ID")
        // Sharing starts a chooser, and the share intent is the one it wraps in EXTRA_INTENT.
        val share = startedActivities().single().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("@" + me.nickname))
        click("Привет")
        click("⋯"); click("Удалить чат")
        // Deleting the chat removes it on the server and returns to the list with its search box.
        waitFor { chatOf(me, anna) == null && shown("Поиск") }
    }

    @Test
    fun meshChatTextFromANearbyPhoneLandsInThatPeersChat() {
        val anna = newUser("anna")
        chatFrom(anna, "До mesh")
        // WIFI mode lets the screen run its own nearby mesh node next to Anna's.
        show(TransportMode.WIFI)
        waitShown("До mesh")
        val annaPeers = AtomicReference(emptySet<String>())
        val annaGot = LinkedBlockingQueue<JSONObject>()
        // The arguments are a unique node id, Anna's nickname, a peers callback, an unused
        // callback, and a receive callback that queues every JSON message.
        val annaMesh = NearbyMeshController(rule.activity, "ANNA-${System.nanoTime()}", anna.nickname, { annaPeers.set(it) }, {}, { _, json -> annaGot.add(json) })
        annaMesh.start()
        try {
            // Anna can only address me once my nickname is among her peers.
            waitFor { me.nickname in annaPeers.get() }
            // An empty email with my nickname addresses my node, and true means the message went
            // out.
            assertTrue(annaMesh.sendChatText("", me.nickname, OutboxItem("mesh-${System.nanoTime()}", "", "", "Через mesh", 0)))
            waitShown("Через mesh")
            // The mesh text is also stored in my server-side chat with Anna.
            assertTrue("Через mesh" in texts(me, anna))
            // Sending from the chat tries the mesh first.
            click("Через mesh")
            field("Сообщение").performTextInput("Ответ по mesh")
            click("Отправить")
            // A null poll after 10 s fails this assertion.
            assertEquals("Ответ по mesh", annaGot.poll(10, TimeUnit.SECONDS)?.getString("text"))
        } finally {
            annaMesh.stop()
        }
    }

    @Test
    fun myQrScansAPeerAndShareApkOpensFromTheListMenu() {
        val anna = newUser("anna")
        show()
        waitShown("Поиск")
        click("⋯"); click("Мой QR-код")
        click("Сканировать QR")
        val scan = shadowOf(rule.activity).nextStartedActivityForResult
        // The scan result comes back as the SCAN_RESULT extra carrying Anna's encoded QR text.
        shadowOf(rule.activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", PeerQr.encode(anna, "01HNODE")))
        waitFor { shown("Сообщение") && shown(anna.nickname) && !shown("Сканировать QR") }
        assertTrue(chatOf(me, anna) != null)
        rule.onNodeWithContentDescription("Назад").performClick()
        rule.onAllNodes(hasText("⋯")).onFirst().performClick()
        click("Поделиться приложением")
        waitShown("Скачать Elvinex с телефона")
    }
}
