/*
 * Turns the profile-form states into a click callback: each call launches a new coroutine in scope
 * that runs saveProfileAction with the same arguments.
 */
package ru.elvinex.mobile.ui.profile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.elvinex.mobile.data.ApiClient
import ru.elvinex.mobile.data.UserSession

fun saveProfileClick(
    scope: CoroutineScope,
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
): () -> Unit {
    return {
        // The launched job belongs to scope, so cancelling scope also cancels a save that is still
        // in flight.
        scope.launch {
            saveProfileAction(
                onUserUpdated,
                busy,
                message,
                pendingAvatarDataUrl,
                avatarPath,
                api,
                user,
                name,
                bio,
                messageError,
            )
        }
    }
}
