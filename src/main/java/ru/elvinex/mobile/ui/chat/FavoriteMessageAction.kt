/*
 * Toggles a message's favorite flag. Invoking it closes the message action menu at once, then
 * launches the server call in the given scope and reports the result as a hint or an error.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.data.ChatController
import ru.elvinex.mobile.data.ChatItem
import ru.elvinex.mobile.data.ChatMessage

internal class FavoriteMessageAction(private val actionMsg: ChatMessage, private val scope: CoroutineScope,
        private val messageAction: MutableState<ChatMessage?>,
        private val controller: ChatController,
        private val activeChat: ChatItem,
        private val actionHint: MutableState<String?>, private val error: MutableState<String?>
) {
        operator fun invoke() {
            val id = actionMsg.id
            messageAction.value = null
            // invoke returns before the call finishes, and the launched job runs only while the
            // scope stays active.
            scope.launch {
                val result = controller.toggleFavorite(activeChat.id, id)
                if (result is ApiResult.Ok) {
                    // The Boolean payload is the new state: true means the message was just added
                    // to favorites, false means it was removed.
                    actionHint.value =
                            if (result.data) "Добавлено в избранное" else "Убрано из избранного"
                } else if (result is ApiResult.Err) {
                    error.value = result.message
                }
            }
        }
    }
