/*
 * Draws the trailing actions of the chat detail top bar. When selectMode is on, it shows the
 * forward and cancel buttons; otherwise it shows the call, video and overflow-menu controls. The
 * overflow menu's visibility lives in the caller's showMenu state. The ⋯ button sets that state,
 * dismiss clears it, and each other menu action runs its callback and then clears it. Small
 * private classes that implement () -> Unit wrap those actions so they can be held by remember.
 */
package ru.elvinex.mobile.ui.chat

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import ru.elvinex.mobile.data.ChatItem

/**
 * Must be called inside a Row. The showMenu flag belongs to the caller, so this function only
 * reads and writes it and never creates it.
 */
@Composable
internal fun RowScope.ChatDetailPaneTopBarActions(
    selectMode: Boolean,
    selectedIds: Set<String>,
    chat: ChatItem,
    callOnlineColor: Color,
    callOfflineColor: Color,
    onCall: () -> Unit,
    onVideoCall: () -> Unit,
    onForwardSelected: () -> Unit,
    onExitSelectMode: () -> Unit,
    onToggleHideOnline: () -> Unit,
    onOpenPeerInfo: () -> Unit,
    onToggleBlock: () -> Unit,
    onDeleteChat: () -> Unit,
    context: Context,
    showMenu: MutableState<Boolean>
) {
    if (selectMode) {
        // Forwarding stays disabled until at least one message id is selected, so an empty
        // selection cannot be forwarded.
        TextButton(onClick = onForwardSelected, enabled = selectedIds.isNotEmpty()) {
            Text("Переслать")
        }
        TextButton(onClick = onExitSelectMode) {
            Text("Отмена")
        }
    } else {
        // Both call icons share one tint, the online color when the peer is reported online and
        // the offline color otherwise. The tint alone does not disable the buttons.
        val iconTint = if (chat.peerOnline) callOnlineColor else callOfflineColor
        // The handler checks callAllowedForChat when tapped, so onCall runs only if that check
        // passes at that moment.
        IconButton(onClick = onChatDetailPaneCallClick(onCall, chat, context)) {
            ModernPhoneIcon(iconTint)
        }
        IconButton(onClick = onChatDetailPaneVideoClick(onVideoCall, chat, context)) {
            ModernVideoIcon(iconTint)
        }
        Box(Modifier, contentAlignment = Alignment.TopStart) {
            // Remembered without keys, so the same opener instance is reused across
            // recompositions; it only sets showMenu to true.
            TextButton(onClick = remember { ChatDetailPaneOpenMenu(showMenu) }) { Text("⋯") }
            // largeChatDetailMenu is fixed to false here. Each action wrapper is remembered and
            // keyed on its callback, so a new callback instance rebuilds its wrapper.
            ChatContactMenu(
                expanded = showMenu.value,
                chat = chat,
                largeChatDetailMenu = false,
                onDismiss = remember { ChatDetailPaneDismiss(showMenu) },
                onHideOnline = remember(onToggleHideOnline) { ChatDetailPaneToggleHide(onToggleHideOnline, showMenu) },
                onPeerInfo = remember(onOpenPeerInfo) { ChatDetailPaneOpenPeerInfo(onOpenPeerInfo, showMenu) },
                onPeerInfoInMenu = remember(onOpenPeerInfo) { ChatDetailPaneOpenPeerInfoMenu(onOpenPeerInfo, showMenu) },
                onBlock = remember(onToggleBlock) { ChatDetailPaneToggleBlock(onToggleBlock, showMenu) },
                onDelete = remember(onDeleteChat) { ChatDetailPaneDeleteChat(onDeleteChat, showMenu) }
            )
        }
    }
}

/**
 * Returns a lambda that re-runs the call check on every tap; if the check fails, the tap does
 * nothing.
 */
private fun onChatDetailPaneCallClick(onCall: () -> Unit, chat: ChatItem, context: Context) = {
    if (callAllowedForChat(chat, context)) onCall()
}

/**
 * Uses the same check as the voice call but goes to onVideoCall.
 */
private fun onChatDetailPaneVideoClick(onVideoCall: () -> Unit, chat: ChatItem, context: Context) = {
    if (callAllowedForChat(chat, context)) onVideoCall()
}

/**
 * Implements () -> Unit so the instance can be passed directly as an onClick handler.
 */
private class ChatDetailPaneOpenMenu(
    private val showMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showMenu.value = true
    }
}

private class ChatDetailPaneDismiss(
    private val showMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showMenu.value = false
    }
}

/**
 * Runs the callback first and then hides the menu, so the menu closes only if the callback returns
 * normally. The peer-info, block and delete wrappers below keep the same order.
 */
private class ChatDetailPaneToggleHide(
    private val onHideOnline: () -> Unit,
    private val showMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        onHideOnline()
        showMenu.value = false
    }
}

private class ChatDetailPaneOpenPeerInfo(
    private val onPeerInfo: () -> Unit,
    private val showMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        onPeerInfo()
        showMenu.value = false
    }
}

/**
 * Behaves the same as ChatDetailPaneOpenPeerInfo but is wired to the separate onPeerInfoInMenu
 * slot.
 */
private class ChatDetailPaneOpenPeerInfoMenu(
    private val onPeerInfo: () -> Unit,
    private val showMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        onPeerInfo()
        showMenu.value = false
    }
}

private class ChatDetailPaneToggleBlock(
    private val onBlock: () -> Unit,
    private val showMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        onBlock()
        showMenu.value = false
    }
}

private class ChatDetailPaneDeleteChat(
    private val onDelete: () -> Unit,
    private val showMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        onDelete()
        showMenu.value = false
    }
}
