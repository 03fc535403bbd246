package ru.elvinex.mobile.ui

import androidx.compose.runtime.MutableState
import ru.elvinex.mobile.data.UserSession
import ru.elvinex.mobile.ui.i18n.UiStrings

/**
 * The user and strings are fixed when built; rebuild the action after either changes.
 */
internal fun navigateNavAction(
    user: UserSession,
    strings: UiStrings,
    destination: MutableState<AppDestination>,
): (PlatformNav) -> Unit = { platformNav -> navigateNav(destination, user, platformNav, strings) }
