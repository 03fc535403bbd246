/*
 * Opens the chat list for the user taken from the favorites destination.
 */
package ru.elvinex.mobile.ui

import androidx.compose.runtime.MutableState

internal fun openChatsFromFavorites(
    dest: AppDestination,
    destination: MutableState<AppDestination>,
): () -> Unit = { destination.value = AppDestination.Chats((dest as AppDestination.Favorites).user) }
