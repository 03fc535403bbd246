package ru.elvinex.mobile.ui.profile

import androidx.compose.runtime.MutableState
import ru.elvinex.mobile.data.ApiClient
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.data.UserSession

/**
 * Reads name and bio when called, not when the tap happened; avatarPayload is passed on unchanged.
 */
suspend fun saveProfileRequest(
    api: ApiClient,
    user: UserSession,
    avatarPayload: String,
    name: MutableState<String>,
    bio: MutableState<String>,
): ApiResult<UserSession> =
    api.updateProfile(user.email, name.value, bio.value, avatarPayload)
