/*
 * Click handlers for deleting a chat. One runs the delete request in a coroutine and writes the
 * outcome into shared UI state. The other closes the menu and then forwards to a delete callback.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.data.ChatController
import ru.elvinex.mobile.data.ChatItem

internal class DeleteChatClick(
    private val scope: CoroutineScope,
    private val controller: ChatController,
    private val openChatId: MutableState<String?>,
    private val error: MutableState<String?>,
) : (ChatItem) -> Unit {
    override fun invoke(chat: ChatItem) {
        scope.launch {
            // On success, openChatId is cleared only if the deleted chat is the one currently
            // open. On failure, the message is stored in error.
            when (val result = controller.deleteChat(chat.id)) {
                is ApiResult.Ok -> if (openChatId.value == chat.id) openChatId.value = null
                is ApiResult.Err -> error.value = result.message
            }
        }
    }
}

internal class DeleteChatMenuClick(
  private val onDeleteChat: () -> Unit,
  private val showMenu: MutableState<Boolean>,
) : Function0<Unit> {
  override fun invoke() {
    // The menu flag is cleared before the callback runs.
    showMenu.value = false
    onDeleteChat.invoke()
  }
}
