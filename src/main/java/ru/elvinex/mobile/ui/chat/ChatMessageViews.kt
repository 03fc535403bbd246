package ru.elvinex.mobile.ui.chat

import android.content.Intent
import android.net.Uri
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import coil.request.ImageRequest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ru.elvinex.mobile.data.ChatMessage
import ru.elvinex.mobile.ui.theme.absolutMuted
import ru.elvinex.mobile.ui.theme.absolutPalette
import ru.elvinex.mobile.ui.theme.absolutTitle

/**
 * One message: own ones on the right in the outgoing gradient, the peer's on the left; a file shows
 * its picture or name, then the reaction, time, status and the auto-delete mark.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MessageBubble(
    msg: ChatMessage,
    mediaUrl: String,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    val palette = absolutPalette()
    if (msg.system) {
        Text(
            msg.text,
            color = absolutMuted,
            fontSize = 12.sp,
            modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        )
        return
    }
    val out = msg.dir == "out"
    val textColor = if (out) Color.White else palette.msgInText
    Box(Modifier.fillMaxWidth(), contentAlignment = if (out) Alignment.CenterEnd else Alignment.CenterStart) {
        Column(
            Modifier
                .widthIn(max = 300.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(
                    if (out) Brush.verticalGradient(listOf(palette.msgOutTop, palette.msgOutBottom))
                    else Brush.verticalGradient(listOf(palette.msgIn, palette.msgIn)),
                )
                .then(if (selected) Modifier.border(2.dp, absolutTitle, RoundedCornerShape(16.dp)) else Modifier)
                .combinedClickable(onClick = onClick, onLongClick = onLongClick)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            if (msg.kind == "file") {
                if (msg.isImage && mediaUrl.isNotBlank()) {
                    AsyncImage(
                        model = ImageRequest.Builder(LocalContext.current).data(mediaUrl).crossfade(true).build(),
                        contentDescription = msg.fileName,
                        modifier = Modifier.heightIn(max = 220.dp).clip(RoundedCornerShape(10.dp)),
                        contentScale = ContentScale.Fit,
                    )
                }
                Text("📎 ${msg.fileName.ifBlank { "Файл" }}", color = textColor, fontSize = 14.sp)
            } else {
                Text(msg.previewText, color = textColor, fontSize = 15.sp)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                if (msg.reaction.isNotBlank()) {
                    Text(
                        msg.reaction,
                        color = palette.chipText,
                        fontSize = 13.sp,
                        modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(palette.chipBg).padding(horizontal = 4.dp),
                    )
                }
                if (msg.expireAt > 0) Text("⏱", fontSize = 11.sp, color = textColor)
                Text(
                    SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(msg.at)) +
                        if (out && msg.status.isNotBlank()) " · ${msg.status}" else "",
                    color = textColor.copy(alpha = 0.7f),
                    fontSize = 11.sp,
                )
            }
        }
    }
}

/**
 * In-app viewer for pictures, video and audio (VideoView plays both), with a way out to another
 * app.
 */
@Composable
internal fun ChatMediaViewer(msg: ChatMessage, url: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(Color.Black)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                TextButton(onClick = {
                    runCatching {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                }) { Text("Открыть в приложении", color = Color.White) }
                TextButton(onClick = onDismiss) { Text("Закрыть", color = Color.White) }
            }
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                if (msg.isImage) {
                    AsyncImage(
                        model = ImageRequest.Builder(context).data(url).build(),
                        contentDescription = msg.fileName,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                } else {
                    AndroidView(
                        factory = { ctx ->
                            VideoView(ctx).apply {
                                setMediaController(MediaController(ctx).also { it.setAnchorView(this) })
                                setVideoURI(Uri.parse(url))
                                start()
                            }
                        },
                        onRelease = { it.stopPlayback() },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
            Text(msg.fileName, color = Color.White, fontSize = 13.sp, modifier = Modifier.padding(12.dp))
        }
    }
}
