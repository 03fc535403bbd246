/*
 * Builds a callback that opens the profile screen for the given user.
 */
package ru.elvinex.mobile.ui

import androidx.compose.runtime.MutableState
import ru.elvinex.mobile.data.UserSession

internal fun openProfileAction(
    user: UserSession,
    destination: MutableState<AppDestination>,
): () -> Unit = { destination.value = AppDestination.Profile(user) }
