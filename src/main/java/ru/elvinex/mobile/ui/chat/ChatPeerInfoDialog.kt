/*
 * Shows a chat peer's profile in a dialog and offers a switch to hide the user's own online
 * status. When the dialog opens, and again whenever the peer email changes, it fetches the profile
 * from the API. Until the fetch succeeds, or if it fails, the displayed fields fall back to data
 * already on the chat item. Remembered state holds the fetched profile, the loading flag and the
 * error text, which the effect updates. Name, nick, bio and avatar are derived from that state on
 * every recomposition. The switch keeps its own copy of the flag and passes each change to the
 * caller.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.elvinex.mobile.data.ApiClient
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.data.ChatItem
import ru.elvinex.mobile.data.UserSession
import ru.elvinex.mobile.ui.theme.absolutBgMid
import ru.elvinex.mobile.ui.theme.absolutCard
import ru.elvinex.mobile.ui.theme.absolutMuted
import ru.elvinex.mobile.ui.theme.absolutTitle

/**
 * Профиль собеседника, загружаемый по API, и переключатель «скрыть мой онлайн».
 */
@Composable
fun ChatPeerInfoDialog(
    chat: ChatItem,
    api: ApiClient,
    mediaResolver: (String) -> String,
    onDismiss: () -> Unit,
    onToggleHideOnline: (Boolean) -> Unit,
) {
    var peer by remember { mutableStateOf<UserSession?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on the chat id and the incoming flag, so the local switch value resets when another
    // chat or a new flag value arrives from the caller. Otherwise the value set by the user
    // survives recomposition.
    var hideOnline by remember(chat.id, chat.hideMyOnline) { mutableStateOf(chat.hideMyOnline) }
    // Keyed on peerEmail: a new email cancels the running fetch and starts another. The network
    // call runs on the IO dispatcher, while the state writes happen back in the effect's own
    // context.
    LaunchedEffect(chat.peerEmail) {
        loading = true
        error = null
        when (val r = withContext(Dispatchers.IO) { api.getProfile(chat.peerEmail) }) {
            is ApiResult.Ok -> peer = r.data
            is ApiResult.Err -> error = r.message
        }
        loading = false
    }

    // Falls back from the profile name, to the profile nickname, to the chat title, skipping blank
    // values. For example, name "" with nickname "bob" gives "bob", and with no profile loaded it
    // gives chat.title.
    val name = peer?.name?.takeIf { it.isNotBlank() }
        ?: peer?.nickname?.takeIf { it.isNotBlank() }
        ?: chat.title
    // A profile nickname, even an empty one, takes precedence over the chat's. One leading "@" is
    // stripped, so "@bob" and "bob" both render as "@bob" below.
    val nick = (peer?.nickname ?: chat.nickname).removePrefix("@")
    val bio = peer?.bio ?: ""
    val avatar = peer?.avatar ?: chat.peerAvatar
    // A missing avatar reaches the resolver as an empty string, and the check at the image branch
    // then treats a blank result as having no picture.
    val resolved = mediaResolver(avatar ?: "")

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Готово") }
        },
        title = { Text("Пользователь", fontWeight = FontWeight.Bold) },
        text = {
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    Modifier
                        .size(72.dp)
                        .clip(CircleShape)
                        .background(absolutBgMid),
                    contentAlignment = Alignment.Center,
                ) {
                    // Loads an image only for a non-blank resolved value that does not start with
                    // "data:". Every other value falls through to the letter placeholder.
                    if (resolved.isNotBlank() && !resolved.startsWith("data:")) {
                        AsyncImage(
                            model = ImageRequest.Builder(LocalContext.current).data(resolved).crossfade(true).build(),
                            contentDescription = null,
                            modifier = Modifier.size(72.dp).clip(CircleShape),
                            contentScale = ContentScale.Crop,
                        )
                    } else {
                        // Shows the first character of the name in upper case, or "?" when the
                        // name is empty or starts with a blank character.
                        Text(
                            (name.take(1).uppercase()).ifBlank { "?" },
                            fontSize = 28.sp,
                            color = absolutTitle,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                Text(
                    name,
                    fontSize = 18.sp,
                    color = absolutTitle,
                    fontWeight = FontWeight.Bold,
                )
                if (nick.isNotBlank()) {
                    Text("@$nick", fontSize = 13.sp, color = absolutMuted)
                }
                // At most one status line is shown: the loading text first, then a non-blank
                // error, then a non-blank bio. A blank error with a loaded bio shows the bio.
                if (loading) {
                    Text("Загрузка…", fontSize = 12.sp, color = absolutMuted)
                } else if (error?.isNotBlank() == true) {
                    Text(error!!, fontSize = 12.sp, color = absolutMuted)
                } else if (bio.isNotBlank()) {
                    Text(bio, fontSize = 14.sp, color = absolutTitle)
                }
                Spacer(Modifier.height(6.dp))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Скрыть мой онлайн", fontSize = 14.sp, color = absolutTitle)
                        Text("Собеседник не увидит статус «в сети»", fontSize = 11.sp, color = absolutMuted)
                    }
                    // The local state is set before the callback, so the switch moves at once
                    // without waiting for the caller to send back an updated chat.hideMyOnline.
                    Switch(
                        checked = hideOnline,
                        onCheckedChange = {
                            hideOnline = it
                            onToggleHideOnline(it)
                        },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = absolutTitle,
                            checkedTrackColor = absolutTitle.copy(alpha = 0.35f),
                        ),
                    )
                }
            }
        },
        containerColor = absolutCard,
    )
}
