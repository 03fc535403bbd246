package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.MutableState

/** Shows the new-chat UI by setting [showNewChat]. */
internal class ShowNewChatOpener(
    private val showNewChat: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Only ever sets true; nothing here sets it back to false.
        showNewChat.value = true
    }
}
