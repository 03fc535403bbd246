/*
 * Renders the one screen that matches the current AppDestination, filling the shell and passing
 * each screen the shared ApiClient and the user carried by that destination. The caller owns every
 * MutableState passed in. Reading transportModeState during composition means a change to it
 * recomposes the Chats screen, while the other states are only written through callbacks built by
 * helper functions. Screens navigate by assigning a new AppDestination to destinationState, and
 * dest itself is only read. Profile and Settings share one user-update action built from
 * sessionStore and destinationState.
 */
package ru.elvinex.mobile.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import ru.elvinex.mobile.data.ApiClient
import ru.elvinex.mobile.data.SessionStore
import ru.elvinex.mobile.data.TransportMode
import ru.elvinex.mobile.ui.channels.NativeChannelsScreen
import ru.elvinex.mobile.ui.chat.NativeChatsScreen
import ru.elvinex.mobile.ui.favorites.FavoritesScreen
import ru.elvinex.mobile.ui.profile.ProfileScreen
import ru.elvinex.mobile.ui.settings.NativeSettingsScreen

/** Содержимое оболочки для текущего назначения. */
@Composable
fun AppRootShellContent(
    metrics: ShellMetrics,
    dest: AppDestination,
    api: ApiClient,
    transportModeState: MutableState<TransportMode>,
    chatRailCollapsedState: MutableState<Boolean>,
    destinationState: MutableState<AppDestination>,
    sessionStore: SessionStore,
    layoutModeTickState: MutableState<Int>,
    langTickState: MutableState<Int>,
) {
    // Only the Chats branch passes this flag on. The Channels favorites callback is wrapped in
    // remember(dest), so the same lambda instance survives recompositions until the destination
    // changes. When called, it switches to Favorites and keeps the current user.
    val tablet = metrics.isTablet
    // Back actions are built from dest, so they always carry the current user. Every back action
    // returns to Chats with that user and no open chat. Favorites opens a chat through openChatId.
    // Each tick change adds one, so a reader always sees a new value. Any other destination renders
    // nothing.
    when (dest) {
        is AppDestination.Chats -> NativeChatsScreen(
            user = dest.user,
            api = api,
            onTransportChat = {},
            onOpenLongMessageFile = {},
            onChatJsonEvent = {},
            initialOpenChatId = dest.openChatId,
            initialInviteNick = dest.inviteNick,
            embedded = true,
            isTabletUi = tablet,
            transportMode = transportModeState.value,
            onChatRailCollapsedChange = chatRailCollapsedChange(chatRailCollapsedState),
            modifier = Modifier.fillMaxSize(),
        )
        is AppDestination.Channels -> NativeChannelsScreen(
            user = dest.user,
            api = api,
            onBack = openChatsFromChannels(dest, destinationState),
            onOpenFavorites = remember(dest) {
                { destinationState.value = AppDestination.Favorites(user = dest.user) }
            },
            embeddedInShell = true,
            modifier = Modifier.fillMaxSize(),
        )
        is AppDestination.Favorites -> FavoritesScreen(
            user = dest.user,
            api = api,
            onOpenChat = openChatFromFavorites(dest, destinationState),
            onBack = openChatsFromFavorites(dest, destinationState),
            embeddedInShell = true,
            modifier = Modifier.fillMaxSize(),
        )
        is AppDestination.Profile -> ProfileScreen(
            user = dest.user,
            api = api,
            onUserUpdated = userUpdateAction(sessionStore, destinationState),
            onBack = openChatsFromProfile(dest, destinationState),
            embeddedInShell = true,
            modifier = Modifier.fillMaxSize(),
        )
        is AppDestination.Settings -> NativeSettingsScreen(
            user = dest.user,
            api = api,
            onUserUpdated = userUpdateAction(sessionStore, destinationState),
            onBack = openChatsFromSettings(dest, destinationState),
            onLayoutModeChanged = incrementLayoutModeTick(layoutModeTickState),
            onLangChanged = incrementLangTick(langTickState),
            embeddedInShell = true,
            modifier = Modifier.fillMaxSize(),
        )
        is AppDestination.FeatureSoon -> FeatureSoonPane(dest.title)
        else -> {}
    }
}
