/*
 * Uploads a file picked by URI to a chat and keeps shared UI state current while it does. The
 * content is first copied to a cache file on the IO dispatcher, then sent through the controller
 * with progress callbacks. The sending flag stays true for the whole run, and progress starts at 0
 * and is reset to -1 at the end.
 */
package ru.elvinex.mobile.ui.chat

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.data.ChatController
import ru.elvinex.mobile.data.ChatItem

internal class PickedFileUpload(
    private val controller: ChatController,
    private val chat: ChatItem,
    private val sending: MutableState<Boolean>,
    private val uploadProgress: MutableFloatState,
    private val context: Context,
    private val uri: Uri,
    private val error: MutableState<String?>
) {
    suspend fun upload() {
        sending.value = true
        uploadProgress.floatValue = 0f
        val file = withContext(Dispatchers.IO) {
            copyUriToCache(context, uri)
        }
        // A failed copy has to reset the state here, because the finally block below has not been
        // reached yet.
        if (file == null) {
            error.value = "Не удалось прочитать файл"
            sending.value = false
            uploadProgress.floatValue = -1f
            return
        }
        try {
            val result = controller.sendFile(chat.id, file.file, file.name, file.mime) { sent, total ->
                // Progress is only reported once the total size is known
                if (total > 0) uploadProgress.floatValue = sent.toFloat() / total.toFloat()
            }
            // A successful send leaves any earlier error text in place.
            if (result is ApiResult.Err) error.value = result.message
        } finally {
            // The cached copy is removed whether the send succeeded, failed, threw or was cancelled.
            file.file.delete()
            sending.value = false
            uploadProgress.floatValue = -1f
        }
    }
}
