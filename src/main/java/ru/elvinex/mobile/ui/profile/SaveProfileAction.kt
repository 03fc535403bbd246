/*
 * Runs one profile save: it marks busy and clears the message, sends name, bio and avatar through
 * saveProfileRequest on the IO dispatcher, then either copies the returned profile into the form
 * states and passes it to onUserUpdated, or shows the error text flagged as an error.
 */
package ru.elvinex.mobile.ui.profile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.elvinex.mobile.data.ApiClient
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.data.UserSession

suspend fun saveProfileAction(
    onUserUpdated: (UserSession) -> Unit,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    pendingAvatarDataUrl: MutableState<String?>,
    avatarPath: MutableState<String>,
    api: ApiClient,
    user: UserSession,
    name: MutableState<String>,
    bio: MutableState<String>,
    messageError: MutableState<Boolean>,
) {
    busy.value = true
    message.value = null
    // A freshly picked avatar data URL takes precedence; without one, the current avatarPath is
    // sent again.
    val avatarPayload = pendingAvatarDataUrl.value ?: avatarPath.value
    val r = withContext(Dispatchers.IO) {
        saveProfileRequest(api, user, avatarPayload, name, bio)
    }
    // busy is cleared before the branch, so it resets on both the Ok and the Err result.
    busy.value = false
    when (r) {
        is ApiResult.Ok -> {
            pendingAvatarDataUrl.value = null
            avatarPath.value = r.data.avatar
            name.value = r.data.name
            bio.value = r.data.bio
            onUserUpdated(r.data)
            message.value = "Сохранено"
            messageError.value = false
        }
        is ApiResult.Err -> {
            message.value = r.message
            messageError.value = true
        }
    }
}
