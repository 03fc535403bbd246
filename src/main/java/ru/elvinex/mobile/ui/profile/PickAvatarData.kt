/*
 * Reads a picked image Uri into a data URL on the IO dispatcher and stages it as a pending avatar
 * in caller-owned states, reporting the outcome through message and error flag without saving.
 */
package ru.elvinex.mobile.ui.profile

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Читает Uri аватарки в data URL и кладёт в pending-предпросмотр (не сохраняет сразу). */
internal suspend fun pickAvatarData(
    context: Context,
    uri: Uri,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    messageError: MutableState<Boolean>,
    pendingAvatarDataUrl: MutableState<String?>,
) {
    busy.value = true
    val dataUrl = withContext(Dispatchers.IO) { uriToJpegDataUrl(context, uri) }
    // Reset before the null check, so both outcomes leave busy false.
    busy.value = false
    if (dataUrl == null) {
        message.value = "Не удалось прочитать изображение"
        messageError.value = true
        return
    }
    pendingAvatarDataUrl.value = dataUrl
    message.value = "Фото выбрано — нажмите «Сохранить»"
    messageError.value = false
}
