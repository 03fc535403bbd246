/*
 * Exercises FavoritesScreen against the live API. A user stars their own messages through
 * toggleFavorite, and the screen must list them, show a later star only after a refresh and remove
 * the top entry on the server. Tapping a remaining entry must report its chat id through
 * onOpenChat.
 */
package ru.elvinex.mobile.ui.favorites

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.elvinex.mobile.data.ApiClient
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.data.UserSession
import ru.elvinex.mobile.ui.theme.ElvinexTheme

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class FavoritesScreenTest {
    // Effects resume on the UI thread as in the app (the rule's default resumes them on the IO thread).
    @get:Rule val rule = createComposeRule(Dispatchers.Main)

    private fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun listsReloadsRemovesAndOpensAFavorite() {
        val api = ApiClient()
        // One nanoTime value keeps both emails unique per run and ties them together.
        val n = System.nanoTime()
        val me = (api.register(name = "Fan", email = "f$n@t.local", password = "pw", voucher = "") as ApiResult.Ok).data
        api.register(name = "Peer", email = "p$n@t.local", password = "pw", voucher = "")
        val chatId = (api.createChat(me.email, "p$n@t.local") as ApiResult.Ok).data.chat!!.id
        // Sends a message and favourites the last message of the returned chat, which is the one
        // just sent.
        fun star(text: String) {
            val msg = (api.sendText(me.email, chatId, text) as ApiResult.Ok).data.chat!!.messages.last()
            api.toggleFavorite(me.email, chatId, msg.id)
        }
        star("first star")
        var opened: String? = null
        rule.setContent { ElvinexTheme { FavoritesScreen(me, api, onOpenChat = { opened = it }, onBack = {}) } }
        rule.waitUntil(15_000) { shown("first star") }

        // Starred after the first load, so it only appears once the refresh button reloads the
        // list.
        star("second star")
        rule.onNodeWithContentDescription("Обновить").performClick()
        rule.waitUntil(15_000) { shown("second star") }

        // The newest is listed first.
        rule.onAllNodesWithText("Убрать из избранного")[0].performClick()
        // Removal is asynchronous, so the test waits until the entry disappears from the UI.
        rule.waitUntil(15_000) { !shown("second star") }
        // The server itself now holds only the first favourite.
        assertEquals(listOf("first star"), (api.listFavorites(me.email) as ApiResult.Ok).data.map { it.preview })

        rule.onNodeWithText("first star").performClick()
        assertEquals(chatId, opened)
    }
}
