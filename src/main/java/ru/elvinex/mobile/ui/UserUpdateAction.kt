package ru.elvinex.mobile.ui

import androidx.compose.runtime.MutableState
import ru.elvinex.mobile.data.SessionStore
import ru.elvinex.mobile.data.UserSession

/**
 * The store and destination are bound here; each call supplies the updated user.
 */
internal fun userUpdateAction(
    sessionStore: SessionStore,
    destination: MutableState<AppDestination>,
): (UserSession) -> Unit = { user -> updateUserEverywhere(sessionStore, destination, user) }
