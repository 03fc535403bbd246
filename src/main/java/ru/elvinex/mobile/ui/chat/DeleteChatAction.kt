/*
 * Wraps chat deletion as a no-argument callback. Each call launches a separate coroutine in the
 * given scope running DeleteChatTask, so repeated calls send repeated delete requests.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.elvinex.mobile.data.ChatController
import ru.elvinex.mobile.data.ChatItem

internal class DeleteChatAction(
    private val scope: CoroutineScope,
    private val controller: ChatController,
    private val chat: ChatItem,
    private val openChatId: MutableState<String?>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            DeleteChatTask(controller, chat, openChatId, error).run()
        }
    }
}
