/*
 * Opens a message's attachment: image, video and audio files go to the media viewer state, and any
 * other message with a file path is resolved to a URL and handed to an external viewer.
 */
package ru.elvinex.mobile.ui.chat

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import ru.elvinex.mobile.data.ChatController
import ru.elvinex.mobile.data.ChatMessage

internal class OpenMessageFile(
    private val controller: ChatController,
    private val mediaViewer: MutableState<ChatMessage?>,
    private val context: Context,
) : (ChatMessage) -> Unit {
    override fun invoke(msg: ChatMessage) {
        if (msg.kind == "file" && msg.fileUrl.isNotBlank() && (msg.isImage || msg.isVideo || msg.isAudio)) {
            mediaViewer.value = msg
            return
        }
        if (msg.fileUrl.isBlank()) return
        val url = controller.mediaUrl(msg.fileUrl)
        if (url.isBlank()) return
        // Failures to start the activity, such as no app handling the URL, are swallowed.
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
