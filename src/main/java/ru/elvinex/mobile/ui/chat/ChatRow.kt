package ru.elvinex.mobile.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import ru.elvinex.mobile.R
import ru.elvinex.mobile.data.ChatItem
import ru.elvinex.mobile.ui.theme.absolutBgMid
import ru.elvinex.mobile.ui.theme.absolutCard
import ru.elvinex.mobile.ui.theme.absolutMuted
import ru.elvinex.mobile.ui.theme.absolutTitle

/**
 * One chat in the list: avatar (a blank or "data:" URL shows the initial instead), title, last
 * message, unread count, online dot, call buttons and the contact menu.
 */
@Composable
internal fun ChatRow(
    chat: ChatItem,
    peerAvatarUrl: String,
    selected: Boolean,
    onOpenChat: () -> Unit,
    onOpenNativeChat: () -> Unit,
    onCallChat: () -> Unit,
    onVideoCallChat: () -> Unit,
    onOpenPeerInfo: () -> Unit,
    onToggleBlock: () -> Unit,
    onToggleHideOnline: () -> Unit,
    onDeleteChat: () -> Unit,
) {
    val showMenu = remember { mutableStateOf(false) }
    val unread = chat.unreadCount()
    val iconTint = if (chat.peerOnline) Color(0xFF2E9E5B) else absolutMuted
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = dimensionResource(R.dimen.chat_list_item_min_height))
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) absolutBgMid else absolutCard.copy(alpha = 0.6f))
            .clickable(onClick = onOpenChat)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(
            Modifier.size(44.dp).clip(CircleShape).background(absolutBgMid).clickable(onClick = onOpenNativeChat),
            contentAlignment = Alignment.Center,
        ) {
            if (peerAvatarUrl.isNotBlank() && !peerAvatarUrl.startsWith("data:")) {
                AsyncImage(
                    model = ImageRequest.Builder(LocalContext.current).data(peerAvatarUrl).crossfade(true).build(),
                    contentDescription = null,
                    modifier = Modifier.size(44.dp).clip(CircleShape),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Text(chat.title.take(1).uppercase().ifBlank { "?" }, color = absolutTitle, fontWeight = FontWeight.Bold)
            }
            if (chat.peerOnline) {
                Box(Modifier.align(Alignment.BottomEnd).size(10.dp).clip(CircleShape).background(iconTint))
            }
        }
        Column(Modifier.weight(1f)) {
            Text(chat.title, color = absolutTitle, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(chat.lastPreview, color = absolutMuted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (unread > 0) {
            Box(
                Modifier.clip(CircleShape).background(absolutTitle).padding(horizontal = 7.dp, vertical = 2.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(unread.toString(), color = Color.White, fontSize = 11.sp)
            }
        }
        IconButton(onClick = onCallChat, modifier = Modifier.size(36.dp)) { ModernPhoneIcon(iconTint) }
        IconButton(onClick = onVideoCallChat, modifier = Modifier.size(36.dp)) { ModernVideoIcon(iconTint) }
        Box {
            TextButton(onClick = remember { ChatRowOpenMenu(showMenu) }) { Text("⋯", color = absolutTitle) }
            ChatContactMenu(
                expanded = showMenu.value,
                chat = chat,
                largeChatDetailMenu = false,
                onDismiss = remember { ChatRowDismissMenu(showMenu) },
                onHideOnline = ToggleHideOnlineClick(onToggleHideOnline, showMenu),
                onPeerInfo = OpenPeerInfoClick(onOpenPeerInfo, showMenu),
                onPeerInfoInMenu = OpenPeerInfoAltClick(onOpenPeerInfo, showMenu),
                onBlock = ToggleBlockClick(onToggleBlock, showMenu),
                onDelete = DeleteChatMenuClick(onDeleteChat, showMenu),
            )
        }
    }
}
