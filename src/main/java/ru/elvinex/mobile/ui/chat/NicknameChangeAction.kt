/*
 * A callback that writes each edited text straight into the shared nickname state.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.MutableState

internal class NicknameChangeAction(
    private val nickname: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        nickname.value = text
    }
}
