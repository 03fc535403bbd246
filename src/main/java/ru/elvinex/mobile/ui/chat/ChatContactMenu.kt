package ru.elvinex.mobile.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import ru.elvinex.mobile.data.ChatItem
import ru.elvinex.mobile.ui.theme.absolutMuted
import ru.elvinex.mobile.ui.theme.absolutTitle

/**
 * The "⋯" menu of a chat: the peer's name on top (opens the peer info, as its own entry does),
 * then the toggles, whose labels follow the chat's current flags, and delete.
 */
@Composable
internal fun ChatContactMenu(
    expanded: Boolean,
    chat: ChatItem,
    largeChatDetailMenu: Boolean,
    onDismiss: () -> Unit,
    onHideOnline: () -> Unit,
    onPeerInfo: () -> Unit,
    onPeerInfoInMenu: () -> Unit,
    onBlock: () -> Unit,
    onDelete: () -> Unit,
) {
    val itemSize = if (largeChatDetailMenu) 16.sp else 14.sp
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        DropdownMenuItem(
            text = {
                Column {
                    Text(chat.title, color = absolutTitle, fontWeight = FontWeight.Bold, fontSize = itemSize)
                    if (chat.nickname.isNotBlank()) {
                        Text("@${chat.nickname.removePrefix("@")}", color = absolutMuted, fontSize = 12.sp)
                    }
                }
            },
            onClick = onPeerInfo,
        )
        HorizontalDivider()
        DropdownMenuItem(text = { Text("Профиль собеседника", fontSize = itemSize) }, onClick = onPeerInfoInMenu)
        DropdownMenuItem(
            text = { Text(if (chat.hideMyOnline) "Показывать мой онлайн" else "Скрыть мой онлайн", fontSize = itemSize) },
            onClick = onHideOnline,
        )
        DropdownMenuItem(
            text = { Text(if (chat.blockedIncoming) "Разблокировать" else "Заблокировать", fontSize = itemSize) },
            onClick = onBlock,
        )
        DropdownMenuItem(text = { Text("Удалить чат", fontSize = itemSize) }, onClick = onDelete)
    }
}
