/*
 * Builds a callback that opens a given chat id for the favorites user.
 */
package ru.elvinex.mobile.ui

import androidx.compose.runtime.MutableState

internal fun openChatFromFavorites(
    dest: AppDestination,
    destination: MutableState<AppDestination>,
): (String) -> Unit = { chatId ->
    destination.value = AppDestination.Chats(
        (dest as AppDestination.Favorites).user,
        chatId,
    )
}
