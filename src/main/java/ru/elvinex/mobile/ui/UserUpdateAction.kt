/*
 * Saves an updated user and swaps it into whichever destination is currently shown.
 */
package ru.elvinex.mobile.ui

import androidx.compose.runtime.MutableState
import ru.elvinex.mobile.data.SessionStore
import ru.elvinex.mobile.data.UserSession

/**
 * Returns a callback so screens can report user changes without holding the store.
 */
internal fun userUpdateAction(
    sessionStore: SessionStore,
    destination: MutableState<AppDestination>,
): (UserSession) -> Unit = { user -> updateUserEverywhere(sessionStore, destination, user) }

// Сохраняет сессию и подставляет обновлённого пользователя в текущий экран.
fun updateUserEverywhere(
    sessionStore: SessionStore,
    destination: MutableState<AppDestination>,
    next: UserSession,
) {
    sessionStore.save(next)
    // The copy keeps every other field, so Chats(oldUser, chatId) becomes Chats(next, chatId).
    // Destinations without a user, such as Auth, fall into the else branch and stay unchanged, but
    // the session is still saved.
    destination.value = when (val d = destination.value) {
        is AppDestination.Chats -> d.copy(user = next)
        is AppDestination.Channels -> d.copy(user = next)
        is AppDestination.Favorites -> d.copy(user = next)
        is AppDestination.Profile -> d.copy(user = next)
        is AppDestination.Settings -> d.copy(user = next)
        is AppDestination.FeatureSoon -> d.copy(user = next)
        is AppDestination.CallWeb -> d.copy(user = next)
        else -> d
    }
}
