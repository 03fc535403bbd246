/*
 * Drives MainActivity end to end under Robolectric on a phone-sized screen, against the server
 * that Server registers users and chats on. Each test first sets up state: a saved session through
 * signedIn, or users, chats and favourites through Server and ApiClient. It then launches through
 * App.launch, waits for a screen by a text only that screen shows, and acts by clicking visible
 * texts. The stores are read from the same application context the app uses, so what a test saves
 * before launch is what the app finds. close() tears down every launched activity after each test.
 */
package ru.elvinex.mobile.start

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.client.android.Intents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.elvinex.mobile.MainActivity
import ru.elvinex.mobile.data.ApiClient
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.forgetFileProviderRoots
import ru.elvinex.mobile.data.NodeIdentityStore
import ru.elvinex.mobile.data.SessionStore
import ru.elvinex.mobile.data.TransportMode
import ru.elvinex.mobile.data.TransportModeStore
import ru.elvinex.mobile.data.UserSession
import ru.elvinex.mobile.ui.theme.AbsolutThemes
import kotlin.math.abs

/** MainActivity's root: start, sign-in, the shell and its rail, QR, links and push intents. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppShellTest {
    /**
     * The empty rule composes nothing itself. It finds the Compose hierarchy of whichever activity
     * Robolectric builds, and its mainClock drives that activity's frames.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Runs after every test, failed ones too, so activities from one test do not keep running into
     * the next.
     */
    @After fun close() = App.closeAll()
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Registers a fresh user and saves it as the current session before launch, so the app opens
     * past sign-in. The returned session gives the test the user's email and nickname.
     */
    private fun signedIn(): UserSession = Server.newUser().also { SessionStore(app).save(it) }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /** A rail item: the rail scrolls on a phone. */
    private fun rail(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun firstStartShowsTheSplashThenSignInAndASavedSessionTheChats() {
        // With autoAdvance off the clock stands still, and one frame is enough to compose the
        // splash, so the loading text can be asserted before the splash times out.
        rule.mainClock.autoAdvance = false
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        rule.mainClock.advanceTimeByFrame()
        rule.onNodeWithText("Загрузка…").assertExists()
        rule.mainClock.autoAdvance = true
        App.waitSignIn(rule)
        // The first activity is destroyed before the session is saved, so the second launch reads
        // a session that did not exist at its first start.
        c.pause().stop().destroy()
        signedIn()
        App.launch(rule)
        App.waitChats(rule)
    }

    @Test
    fun signInOpensTheChatsRegistersThePushTokenAndChecksForAnUpdate() {
        forgetFileProviderRoots()
        val user = Server.newUser()
        App.launch(rule)
        App.waitSignIn(rule)
        click("Вход по email")
        rule.onNodeWithText("Email").performTextInput(user.email)
        rule.onNodeWithText("Пароль").performTextInput("secret1")
        click("Войти")
        App.waitChats(rule)
        assertEquals(user.email, SessionStore(app).read()!!.email)
        // Token registration runs off the main thread, so the server's token list is re-read until
        // it contains a token field.
        Server.poll { Server.fcmTokens(user.email).contains("\"token\"") }
        // The stand-in offers a newer version: it is downloaded and handed to the installer.
        val started = mutableListOf<Intent>()
        // Each round drains every recorded activity start into started; generateSequence stops at
        // the first null. Collecting across rounds keeps starts that an earlier round already
        // consumed. Polling ends once any of them is ACTION_VIEW.
        Server.poll { started += generateSequence { shadowOf(app).nextStartedActivity }; started.any { it.action == Intent.ACTION_VIEW } }
        // The first view intent must carry the Android package archive MIME type.
        assertEquals("application/vnd.android.package-archive", started.first { it.action == Intent.ACTION_VIEW }.type)
    }

    @Test
    fun continueWithoutServerOpensTheChatsForTheOfflineIdentity() {
        App.launch(rule)
        App.waitSignIn(rule)
        // The offline name field lies below the fold at this screen size, so it is scrolled to
        // before typing.
        rule.onNodeWithText("Имя без сервера").performScrollTo().performTextInput("Ольга")
        click("Продолжить без сервера")
        App.waitChats(rule)
        val session = SessionStore(app).read()!!
        // The expected email is derived from this device's node identity in the same way, so the
        // assertion holds whatever node id was generated.
        assertEquals(NodeIdentityStore.offlineEmail(NodeIdentityStore(app).getOrCreate().nodeId), session.email)
        assertEquals("Ольга", session.name)
    }

    @Test
    fun railOpensEachDestinationAndTheAvatarTheProfile() {
        signedIn()
        App.launch(rule)
        App.waitChats(rule)
        // Each destination is recognised by a text that only its screen shows.
        rail("Каналы"); App.waitText(rule, "Поиск каналов")
        rail("Лучшее"); App.waitText(rule, "Пока пусто.", substring = true)
        rail("Настройки"); App.waitText(rule, "Как планшет")
        for (section in listOf("Вжух", "Эфиры", "Подписки", "История")) {
            rail(section)
            App.waitText(rule, "Раздел скоро будет доступен в приложении.")
            // While a placeholder is open, exactly two nodes carry its name: the rail item and one
            // more on the opened screen.
            assertEquals(2, rule.onAllNodesWithText(section).fetchSemanticsNodes().size)
        }
        rail("Чаты"); App.waitChats(rule)
        // The avatar item is found by the first letter of the user's name: Server.newUser defaults
        // to «Анна», which gives «А».
        rail("А"); App.waitText(rule, "Сменить фото")
    }

    /**
     * Native graphics mode is needed so view.draw produces real pixels for the colour checks
     * below.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun railShowsTheActiveItemOnAHighlightInTheLabelColourAndEachPlaceholderItsOwnShape() {
        signedIn()
        val c = App.launch(rule)
        App.waitChats(rule)
        val view = c.get().window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        val label = AbsolutThemes.light.sidebarLabel.toArgb()
        // Compares RGB only, ignoring alpha, by the sum of channel differences. For example,
        // (200,100,50) against (220,90,50) gives 20+10+0=30, which is under 60, so the two count
        // as near.
        fun near(p: Int, q: Int) = abs(Color.red(p) - Color.red(q)) + abs(Color.green(p) - Color.green(q)) + abs(Color.blue(p) - Color.blue(q)) < 60
        // The rail's own nodes: the leftmost (the chats screen's title also says «Чаты»).
        fun item(text: String) = rule.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().map { it.boundsInRoot }.minBy { it.left }
        // Uses the unmerged tree so it hits the text node itself, whose top lies below the icon.
        // Taking the leftmost again picks the rail.
        fun labelOf(text: String) = rule.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().map { it.boundsInRoot }.minBy { it.left }
        /** The label-coloured pixels of the item's icon, relative to the item's corner. */
        fun iconMask(text: String): Set<Pair<Int, Int>> {
            val b = item(text)
            val l = b.left.toInt()
            val t = b.top.toInt()
            // Scans the rectangle from the item's top-left corner down to its label's top, which
            // is the icon area. Coordinates are made relative to the corner so masks of different
            // items can be compared.
            return (l until b.right.toInt()).flatMap { x -> (t until labelOf(text).top.toInt()).map { y -> x to y } }
                .filter { (x, y) -> near(shot.getPixel(x, y), label) }.map { (x, y) -> x - l to y - t }.toSet()
        }
        val masks = listOf("Лучшее", "Эфиры", "История", "Чаты", "Каналы", "Настройки", "QR", "Связь").associateWith(::iconMask)
        // Each icon needs more than 20 pixels in the label colour, so an icon drawn in another
        // colour fails with the item's name.
        masks.forEach { (name, mask) -> assertTrue(name, mask.size > 20) }
        // If two items drew the same shape, their masks would be equal sets and the set of masks
        // would be smaller than the map.
        assertEquals(masks.size, masks.values.toSet().size)

        // Chats is active: a lighter ground behind it than behind Channels, and its label in the label colour.
        fun brightness(b: androidx.compose.ui.geometry.Rect) = shot.getPixel(b.left.toInt() + 2, b.center.y.toInt()).let { Color.red(it) + Color.green(it) + Color.blue(it) }
        // The active item's ground must be more than 30 brighter than an inactive item's.
        assertTrue(brightness(item("Чаты")) - brightness(item("Каналы")) > 30)
        val chatsLabel = labelOf("Чаты")
        assertTrue((chatsLabel.left.toInt() until chatsLabel.right.toInt()).any { x ->
            (chatsLabel.top.toInt() until chatsLabel.bottom.toInt()).any { y -> near(shot.getPixel(x, y), label) }
        })
    }

    @Test
    fun transportModeIsChangedAndKeptAndLogOutReturnsToSignIn() {
        signedIn()
        App.launch(rule)
        App.waitChats(rule)
        rail("Связь")
        click("BT")
        // Choosing a mode writes the store immediately, before the menu is opened again.
        assertEquals(TransportMode.BLUETOOTH, TransportModeStore(app).get())
        rail("Связь")
        // The reopened menu marks the stored mode with a check, which shows the choice was read
        // back.
        App.waitText(rule, "✓ BT")
        click("✓ BT")
        rail("Выход")
        App.waitSignIn(rule)
        // Logging out also removes the saved session, not only the screen.
        assertNull(SessionStore(app).read())
    }

    @Test
    fun languageAndLayoutChangesInSettingsApplyAtOnce() {
        signedIn()
        App.launch(rule)
        App.waitChats(rule)
        // Width of the «История» rail item in the phone layout. The tablet layout must widen it.
        val narrow = rule.onNodeWithText("История").fetchSemanticsNode().size.width
        rail("Настройки")
        rule.onNodeWithText("Как планшет").performScrollTo().performClick()
        // The layout switch takes effect without relaunching: the width has to grow within 5 s.
        rule.waitUntil(5_000) { rule.onNodeWithText("История").fetchSemanticsNode().size.width > narrow }
        rule.onNodeWithText("EN").performScrollTo().performClick()
        App.waitText(rule, "Channels")
    }

    @Test
    fun aFavoriteOpensItsChat() {
        val user = signedIn()
        val chat = Server.newChat(user)
        val api = ApiClient()
        // sendText returns the updated chat, and its last message is the one just sent. A refused
        // call fails the cast and with it the test.
        val sent = (api.sendText(user.email, chat.id, "Запомнить это") as ApiResult.Ok).data.chat!!
        api.toggleFavorite(user.email, chat.id, sent.messages.last().id)
        // The favourite exists on the server before launch, so the favourites screen loads it on
        // first open.
        App.launch(rule)
        App.waitChats(rule)
        rail("Лучшее")
        App.waitText(rule, "Запомнить это")
        click("Запомнить это")
        App.waitChatWith(rule, chat.title)
    }

    @Test
    fun scannedPeerLinkOpensItsChatAndAnUnreadableOneShowsTheHint() {
        signedIn()
        val peer = Server.newUser("Вера")
        val c = App.launch(rule)
        App.waitChats(rule)
        fun scan(contents: String) {
            rail("QR")
            click("Сканировать QR")
            // Scanning starts an activity for a result. The test takes that request and answers it
            // itself with the scanner's result extra.
            val request = shadowOf(c.get()).nextStartedActivityForResult.intent
            rule.mainClock.autoAdvance = false // the hint stays 2.5 s
            shadowOf(c.get()).receiveResult(request, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, contents))
            // The result callback writes state from a plain main-thread callback, so it is applied
            // here before the clock moves.
            App.settle()
            // 500 ms into the hint's 2.5 s, so the hint is still on screen when asserted.
            rule.mainClock.advanceTimeBy(500)
        }
        scan("просто текст")
        rule.onNodeWithText("QR не распознан").assertExists()
        // The clock must run again before the next scan so the first hint can expire.
        rule.mainClock.autoAdvance = true
        scan("elvinex://peer?v=1&nid=01J0000000000000000000VER&nick=${peer.nickname}")
        // scan() stopped the clock again, so it is restarted for the chat to open.
        rule.mainClock.autoAdvance = true
        App.waitChatWith(rule, peer.nickname)
    }

    @Test
    fun peerLinkAndPushIntentsOpenTheirChatsAlsoWhenRunning() {
        val user = signedIn()
        val peer = Server.newUser("Карина")
        // Cold start from a view intent carrying a peer link with only the nickname.
        val c = App.launch(rule, Intent(Intent.ACTION_VIEW, Uri.parse("elvinex://peer?v=1&nick=${peer.nickname}")))
        App.waitChatWith(rule, peer.nickname)
        val chat = Server.newChat(user)
        // Delivered to the running activity through onNewIntent, with the same extra key a chat
        // push notification carries.
        c.newIntent(Intent(app, MainActivity::class.java).putExtra("elvinex_open_chat_id", chat.id))
        // The new intent is handled in a plain main-thread callback, so its state write is applied
        // here.
        App.settle()
        App.waitChatWith(rule, chat.title)
    }
}
