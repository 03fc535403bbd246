/*
 * Opens the chat list for the user taken from the profile destination.
 */
package ru.elvinex.mobile.ui

import androidx.compose.runtime.MutableState

internal fun openChatsFromProfile(
    dest: AppDestination,
    destination: MutableState<AppDestination>,
): () -> Unit = { destination.value = AppDestination.Chats((dest as AppDestination.Profile).user) }
