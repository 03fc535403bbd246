/*
 * Passes the shared nickname to onCreate, untrimmed, but only when it has at least one
 * non-whitespace character.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.MutableState

internal class NicknameSubmitAction(
    private val onCreate: (String) -> Unit,
    private val nickname: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        if (nickname.value.isNotBlank()) onCreate(nickname.value)
    }
}
