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
    // Only the Chats screen gets the tablet flag; the other screens receive no layout hint from
    // here.
    val tablet = metrics.isTablet
    // Back lambdas are remembered per destination, so they always carry the current user. Every
    // back action returns to Chats with that user and no open chat. Favorites opens a chat through
    // openChatId. The rail and tick lambdas have no key because they capture only state holders.
    // The onUserUpdated lambdas are rebuilt on every recomposition. Each tick change adds one, so
    // a reader always sees a new value. Any other destination renders nothing.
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
            onChatRailCollapsedChange = remember {
                { collapsed: Boolean -> chatRailCollapsedState.value = collapsed }
            },
            modifier = Modifier.fillMaxSize(),
        )
        is AppDestination.Channels -> NativeChannelsScreen(
            user = dest.user,
            api = api,
            onBack = remember(dest) {
                { destinationState.value = AppDestination.Chats(user = dest.user) }
            },
            onOpenFavorites = remember(dest) {
                { destinationState.value = AppDestination.Favorites(user = dest.user) }
            },
            embeddedInShell = true,
            modifier = Modifier.fillMaxSize(),
        )
        is AppDestination.Favorites -> FavoritesScreen(
            user = dest.user,
            api = api,
            onOpenChat = remember(dest) {
                { chatId: String ->
                    destinationState.value = AppDestination.Chats(user = dest.user, openChatId = chatId)
                }
            },
            onBack = remember(dest) {
                { destinationState.value = AppDestination.Chats(user = dest.user) }
            },
            embedded = true,
            modifier = Modifier.fillMaxSize(),
        )
        is AppDestination.Profile -> ProfileScreen(
            user = dest.user,
            api = api,
            onUserUpdated = { updated -> updateUserEverywhere(sessionStore, destinationState, updated) },
            onBack = remember(dest) {
                { destinationState.value = AppDestination.Chats(user = dest.user) }
            },
            embedded = true,
            modifier = Modifier.fillMaxSize(),
        )
        is AppDestination.Settings -> NativeSettingsScreen(
            user = dest.user,
            api = api,
            onUserUpdated = { updated -> updateUserEverywhere(sessionStore, destinationState, updated) },
            onBack = remember(dest) {
                { destinationState.value = AppDestination.Chats(user = dest.user) }
            },
            onLayoutModeChanged = remember { { layoutModeTickState.value++ } },
            onLangChanged = remember { { langTickState.value++ } },
            embeddedInShell = true,
            modifier = Modifier.fillMaxSize(),
        )
        is AppDestination.FeatureSoon -> FeatureSoonPane(dest.title)
        else -> {}
    }
}
