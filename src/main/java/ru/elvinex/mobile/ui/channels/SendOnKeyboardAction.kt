package ru.elvinex.mobile.ui.channels

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState

// Sends a non-blank draft from the keyboard action unless a send is already running.
internal class SendOnKeyboardAction(
    private val sending: Boolean,
    private val onSend: (String) -> Unit,
    private val draft: MutableState<String>,
) : Function1<KeyboardActionScope, Unit> {
    override fun invoke(scope: KeyboardActionScope) {
        if (draft.value.isNotBlank() && !sending) {
            val text = draft.value
            // Text is captured before clearing, so onSend still gets it and a repeated action
            // finds a blank draft.
            draft.value = ""
            onSend(text)
        }
    }
}
