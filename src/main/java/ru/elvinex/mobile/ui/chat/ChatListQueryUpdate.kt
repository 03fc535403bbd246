/*
 * Writes each new search text into the shared query state, and Compose recomposes whatever reads
 * that state.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.MutableState

internal class ChatListQueryUpdate(
    private val query: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        query.value = text
    }
}
