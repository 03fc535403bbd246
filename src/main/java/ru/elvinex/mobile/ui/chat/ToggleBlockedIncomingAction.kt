/*
 * No-argument callback that launches ToggleBlockedIncoming in the given scope on each call; the
 * ChatItem is fixed at construction, so a rebuilt callback is needed to see an updated flag.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.elvinex.mobile.data.ChatController
import ru.elvinex.mobile.data.ChatItem

internal class ToggleBlockedIncomingAction(
    private val scope: CoroutineScope,
    private val controller: ChatController,
    private val chat: ChatItem,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            ToggleBlockedIncoming(controller, chat, error).run()
        }
    }
}
