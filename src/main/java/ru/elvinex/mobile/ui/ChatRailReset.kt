package ru.elvinex.mobile.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Expands the chat rail again once the chat list is left.
internal fun chatRailReset(
    dest: AppDestination,
    chatRailCollapsed: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    if (dest !is AppDestination.Chats) chatRailCollapsed.value = false
}
