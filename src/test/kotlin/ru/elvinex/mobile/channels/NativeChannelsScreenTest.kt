/*
 * Runs the whole app under Robolectric and drives its channels screen through Compose semantics.
 * Each test seeds channels or messages through a direct ApiClient, then opens the screen with
 * show(), clicks and types by visible text, and checks the result both on screen and back on the
 * server. Helpers poll with waitUntil, because the screen loads and changes after network calls.
 */
package ru.elvinex.mobile.channels

import android.app.Application
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.elvinex.mobile.data.ApiClient
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.data.ChannelItem
import ru.elvinex.mobile.data.SessionStore
import ru.elvinex.mobile.data.UserSession
import ru.elvinex.mobile.start.App
import ru.elvinex.mobile.start.Server

/**
 * The channels screen as MainActivity shows it: signed in, rail «Каналы». At Robolectric's default
 * width, 320 dp. Wider, Robolectric gives a dialog's window the whole screen, so every layout pass
 * measures the dialog at the preferred dialog width (320 dp) and then at the screen's; a text field's
 * layout changes with the width and asks to be measured again, on a draw that Robolectric never
 * makes, and Compose's test idling requests layout after layout. A device draws and settles.
 */
@RunWith(RobolectricTestRunner::class)
class NativeChannelsScreenTest {
    /**
     * The empty rule owns no activity; App.launch starts the app against it.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Used outside the UI, both to set up server state and to read it back for assertions.
     */
    private val api = ApiClient()
    /**
     * JUnit makes a new instance per test, so each test gets a new user with no channels of its
     * own.
     */
    private val user = newUser()

    /**
     * Closes the launched app after each test, so the next test's launch starts afresh.
     */
    @After fun close() = App.closeAll()

    private fun newUser(): UserSession = Server.newUser("Тест")

    /**
     * The session must be saved before launch so that the app opens signed in. Only after the
     * chats list appears is the «Каналы» rail item scrolled to and clicked.
     */
    private fun show() {
        SessionStore(ApplicationProvider.getApplicationContext<Application>()).save(user)
        App.launch(rule)
        App.waitChats(rule)
        rule.onNodeWithText("Каналы").performScrollTo().performClick()
        waitShown("Поиск каналов")
    }

    /**
     * Any error result fails here on the cast, and a missing channel fails on the !!.
     */
    private fun create(title: String, scope: String = "public"): ChannelItem =
        (api.createChannel(user.email, title, scope = scope) as ApiResult.Ok).data.channel!!

    /** Channels this user owns or joined (other tests' public channels are visible too). */
    private fun list(u: UserSession = user) = (api.listChannels(u.email) as ApiResult.Ok).data.filter { it.isMember }

    /**
     * Counts matching nodes instead of asserting, so absence can be polled without throwing.
     */
    private fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    private fun waitShown(text: String) = rule.waitUntil(10_000) { shown(text) }
    /**
     * When a label appears twice, for example a toolbar «Создать» under the dialog's «Создать»,
     * onLast takes the later node, which is the dialog's button.
     */
    private fun click(text: String) = rule.onAllNodes(hasText(text) and hasClickAction()).onLast().performClick()
    /**
     * Targets the editable field whose text includes label, so a field is found by its label.
     */
    private fun type(label: String, text: String) = rule.onNode(hasText(label) and hasSetTextAction()).performTextInput(text)

    @Test
    fun scopesFilterTheList() {
        // «Город» is public by default, and «Дневник» is personal.
        create("Город")
        create("Дневник", "personal")
        show()
        waitShown("Дневник")
        assertTrue(shown("Город"))
        click("Личные")
        // Switching scope reloads the list, so the test waits for the other scope's channel to
        // disappear.
        rule.waitUntil(10_000) { !shown("Город") }
        assertTrue(shown("Дневник"))
        click("Общественные")
        rule.waitUntil(10_000) { !shown("Дневник") }
        assertTrue(shown("Город"))
        click("Все")
        waitShown("Дневник")
        assertTrue(shown("Город"))
    }

    @Test
    fun createAChannelAndASubChannelThatExpandsUnderIt() {
        show()
        // The first «Создать» opens the dialog. The second, matched by onLast, confirms it.
        click("Создать")
        type("Название", "Новости")
        click("Создать")
        waitShown("Подканал")
        click("Подканал")
        type("Название", "Спорт")
        click("Создать")
        // Both channels must exist on the server and the child must be shown before ids are
        // compared.
        rule.waitUntil(10_000) { list().size == 2 && shown("Спорт") }
        val parent = list().single { it.title == "Новости" }
        val child = list().single { it.title == "Спорт" }
        assertEquals(parent.id, child.parentId)
        // A subchannel gets its parent as parentId and inherits the parent's scope.
        assertEquals(parent.scope, child.scope)

        // Back on the list, the parent shows «▾» while expanded. «▾» collapses the subchannel and
        // «▸» shows it again.
        click("←")
        waitShown("▾")
        assertTrue(shown("Спорт"))
        click("▾")
        rule.waitUntil(10_000) { !shown("Спорт") }
        click("▸")
        waitShown("Спорт")
    }

    @Test
    fun openAChannelWithItsMessagesAndSend() {
        val ch = create("Чат двора")
        api.sendChannelMessage(user.email, ch.id, "Первое")
        show()
        waitShown("Чат двора")
        click("Чат двора")
        waitShown("Первое")
        type("Сообщение", "Второе")
        click("➤")
        waitShown("Второе")
        val messages = (api.getChannel(user.email, ch.id) as ApiResult.Ok).data.messages
        assertEquals(listOf("Первое", "Второе"), messages.map { it.text })
    }

    @Test
    fun addAMemberToAPersonalChannel() {
        val member = newUser()
        create("Семья", "personal")
        show()
        waitShown("Семья")
        click("Семья")
        waitShown("Участник")
        click("Участник")
        type("Email участника", member.email)
        click("Добавить")
        rule.waitUntil(10_000) { !shown("Email участника") }
        // The added member now sees the personal channel among the ones they belong to.
        assertEquals(listOf("Семья"), list(member).map { it.title })
    }

    @Test
    fun deleteAsksFirstAndCancelKeepsTheChannel() {
        val ch = create("Старый")
        show()
        waitShown("Старый")
        click("Старый")
        waitShown("Удалить")
        // «Удалить» opens a confirmation, and «Отмена» closes it without deleting.
        click("Удалить")
        click("Отмена")
        assertTrue(!shown("Подканалы тоже будут удалены."))
        assertTrue(list().any { it.id == ch.id })
        click("Удалить")
        // The second «Удалить» in a row is the confirmation dialog's button, matched by onLast.
        click("Удалить")
        rule.waitUntil(10_000) { list().isEmpty() && !shown("Старый") }
    }
}
