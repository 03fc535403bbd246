/*
 * Sends an explicit hide-my-online value for one chat, unlike ToggleHideMyOnline, which inverts
 * the chat's current flag. Only a failure touches shared state: its message goes into error.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.MutableState
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.data.ChatController
import ru.elvinex.mobile.data.ChatItem

internal class HideMyOnlineUpdate(
    private val controller: ChatController,
    private val infoChat: ChatItem,
    private val hide: Boolean,
    private val error: MutableState<String?>,
) {
    suspend fun run() {
        when (val result = controller.setHideMyOnline(infoChat.id, hide)) {
            is ApiResult.Err -> error.value = result.message
            is ApiResult.Ok -> Unit
        }
    }
}
