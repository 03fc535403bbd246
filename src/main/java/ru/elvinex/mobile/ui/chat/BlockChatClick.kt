/*
 * Toggles blocking of incoming messages for a chat. A click launches a coroutine in the given
 * scope that asks the controller to flip the chat's blockedIncoming flag, and any failure message
 * goes into the shared error state.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.data.ChatController
import ru.elvinex.mobile.data.ChatItem

internal class BlockChatClick(
    private val scope: CoroutineScope,
    private val controller: ChatController,
    private val error: MutableState<String?>,
) : (ChatItem) -> Unit {
    override fun invoke(chat: ChatItem) {
        scope.launch {
            // Sends the negation of the item's current flag, e.g. blockedIncoming=false requests
            // true; an Ok result changes no local state here.
            when (val result = controller.setBlocked(chat.id, !chat.blockedIncoming)) {
                is ApiResult.Ok -> Unit
                is ApiResult.Err -> error.value = result.message
            }
        }
    }
}
