/*
 * Launches a coroutine that raises the loading flag, refreshes chats, flushes the outbox to the
 * server and then lowers the flag.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.elvinex.mobile.data.ChatController

internal class RefreshChats(
    private val scope: CoroutineScope,
    private val controller: ChatController,
    private val loading: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Set before both suspending calls so the flag covers the whole refresh-then-flush
            // sequence.
            loading.value = true
            controller.refresh(true)
            controller.flushOutboxToServer()
            loading.value = false
        }
    }
}
