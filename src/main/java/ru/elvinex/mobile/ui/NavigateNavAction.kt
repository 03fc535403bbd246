/*
 * Turns a platform navigation choice into a new destination for the shared state. Some choices
 * open real screens, and the rest open a placeholder screen with a localized title.
 */
package ru.elvinex.mobile.ui

import androidx.compose.runtime.MutableState
import ru.elvinex.mobile.data.UserSession
import ru.elvinex.mobile.ui.i18n.UiStrings

/**
 * Binds the user, strings and state once, so the caller only has to pass the chosen item.
 */
internal fun navigateNavAction(
    user: UserSession,
    strings: UiStrings,
    destination: MutableState<AppDestination>,
): (PlatformNav) -> Unit = { platformNav -> navigateNav(destination, user, platformNav, strings) }

/**
 * The user is carried into every destination it creates.
 */
fun navigateNav(
    destination: MutableState<AppDestination>,
    user: UserSession,
    nav: PlatformNav,
    strings: UiStrings,
) {
    // The when has no else branch, so adding a PlatformNav value will not compile until it is
    // mapped here.
    destination.value = when (nav) {
        PlatformNav.Chats -> AppDestination.Chats(user)
        PlatformNav.Channels -> AppDestination.Channels(user)
        PlatformNav.Best -> AppDestination.Favorites(user)
        PlatformNav.Settings -> AppDestination.Settings(user)
        // For example, Shorts becomes FeatureSoon(user, strings.shorts, Shorts), so the
        // placeholder knows which item opened it.
        PlatformNav.Shorts -> AppDestination.FeatureSoon(user, strings.shorts, nav)
        PlatformNav.Live -> AppDestination.FeatureSoon(user, strings.live, nav)
        PlatformNav.Subs -> AppDestination.FeatureSoon(user, strings.subs, nav)
        PlatformNav.History -> AppDestination.FeatureSoon(user, strings.history, nav)
    }
}
