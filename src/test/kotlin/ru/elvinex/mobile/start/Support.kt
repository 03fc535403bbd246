package ru.elvinex.mobile.start

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.elvinex.mobile.BuildConfig
import ru.elvinex.mobile.MainActivity
import ru.elvinex.mobile.data.ApiClient
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.data.ChatItem
import ru.elvinex.mobile.data.UserSession

/** The stand-in server: new users and its test-only reads. */
object Server {
    val base = BuildConfig.WEB_BASE_URL.trimEnd('/')
    private val http = OkHttpClient()

    fun newUser(name: String = "Анна"): UserSession {
        val email = "u${System.nanoTime()}@t.local"
        val r = ApiClient().register(name, email, "secret1", "")
        return (r as ApiResult.Ok).data
    }

    /** A chat of [user] with a new peer. */
    fun newChat(user: UserSession): ChatItem {
        val peer = newUser("Борис")
        return (ApiClient().createChat(user.email, peer.nickname) as ApiResult.Ok).data.chat!!
    }

    fun fcmTokens(email: String): String =
        http.newCall(Request.Builder().url("$base/api/device/fcm-token?email=$email").build()).execute().use { it.body!!.string() }

    /** Waits for something another thread does (the app's own background calls). */
    fun poll(timeoutMs: Long = 10_000, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!ok()) {
            if (System.currentTimeMillis() > end) fail("timed out")
            shadowOf(android.os.Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }
}

/** MainActivity under Robolectric, as the launcher, a push or a link starts it. */
object App {
    private val running = mutableListOf<ActivityController<MainActivity>>()

    fun launch(rule: ComposeTestRule, intent: Intent? = null): ActivityController<MainActivity> {
        val c = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        running += c
        rule.mainClock.advanceTimeBy(1000)
        return c
    }

    /** Closes what the test opened, so its chats, sockets and mesh stop before the next test. */
    fun closeAll() {
        running.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        running.clear()
    }

    /**
     * After the app writes state from a plain main-thread callback (a result, a new intent, the web
     * bridge): Compose's global snapshot manager is started once per Robolectric process and does
     * not see such writes in later tests, so they are applied here.
     */
    fun settle() {
        shadowOf(android.os.Looper.getMainLooper()).idle()
        Snapshot.sendApplyNotifications()
    }

    fun waitText(rule: ComposeTestRule, text: String, substring: Boolean = false) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    private fun shown(rule: ComposeTestRule, text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** The chats screen with the chat with [nick] open (its title and the message field). */
    fun waitChatWith(rule: ComposeTestRule, nick: String) =
        rule.waitUntil(15_000) { shown(rule, "Сообщение") && shown(rule, nick.removePrefix("@")) }

    fun waitChats(rule: ComposeTestRule) = waitText(rule, "Поиск")

    fun waitSignIn(rule: ComposeTestRule) = waitText(rule, "Продолжить без сервера")

    fun webView(root: View): WebView? = when (root) {
        is WebView -> root
        is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { webView(root.getChildAt(it)) }
        else -> null
    }

    /** The address the web screen loaded. */
    fun waitWebUrl(rule: ComposeTestRule, c: ActivityController<MainActivity>): String {
        var url: String? = null
        rule.waitUntil(10_000) {
            url = webView(c.get().window.decorView)?.let { shadowOf(it).lastLoadedUrl }
            url != null
        }
        return url!!
    }
}
