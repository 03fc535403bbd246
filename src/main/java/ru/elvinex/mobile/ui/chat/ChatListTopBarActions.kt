/*
 * Draws the New chat and Refresh buttons, and passes each click straight to its callback.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class ChatListTopBarActions(
    private val onNewChat: () -> Unit,
    private val onRefresh: () -> Unit,
) {
    /**
     * The row scope is not used; it only lets this stand in for a RowScope lambda.
     */
    @Suppress("UNUSED_PARAMETER")
    @Composable
    operator fun invoke(rowScope: RowScope) {
        TextButton(onClick = onNewChat) { Text("New chat") }
        TextButton(onClick = onRefresh) { Text("Refresh") }
    }
}
