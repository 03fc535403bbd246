package ru.elvinex.mobile.ui.channels

import androidx.compose.runtime.MutableState

// Sends a non-blank draft on click unless a send is already running.
internal class SendOnClick(
    private val sending: Boolean,
    private val onSend: (String) -> Unit,
    private val draft: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        if (draft.value.isNotBlank() && !sending) {
            val text = draft.value
            // Clearing before onSend means a second quick click finds a blank draft and sends
            // nothing.
            draft.value = ""
            onSend(text)
        }
    }
}
