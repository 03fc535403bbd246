/*
 * Inverts the chat's hide-my-online setting from the captured hideMyOnline flag, so true sends
 * false; HideMyOnlineUpdate sends a chosen value instead. Only a failure writes error.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.MutableState
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.data.ChatController
import ru.elvinex.mobile.data.ChatItem

internal class ToggleHideMyOnline(
    private val controller: ChatController,
    private val chat: ChatItem,
    private val error: MutableState<String?>,
) {
    suspend fun run() {
        when (val result = controller.setHideMyOnline(chat.id, !chat.hideMyOnline)) {
            is ApiResult.Err -> error.value = result.message
            is ApiResult.Ok -> Unit
        }
    }
}
