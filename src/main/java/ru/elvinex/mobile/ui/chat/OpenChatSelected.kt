/*
 * Stores the chosen chat id in shared state, overwriting any previously open id.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.MutableState

internal class OpenChatSelected(
    private val openChatId: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(chatId: String) {
        openChatId.value = chatId
    }
}
