/*
 * Signs out by clearing stored session data, then returning to the auth destination.
 */
package ru.elvinex.mobile.ui

import androidx.compose.runtime.MutableState
import ru.elvinex.mobile.data.SessionStore

internal fun signOutAction(
    sessionStore: SessionStore,
    destination: MutableState<AppDestination>,
): () -> Unit = {
    sessionStore.clear()
    destination.value = AppDestination.Auth
}
