/*
 * Posts a settings log without waiting for it: the caller's scope launches an IO coroutine that
 * sends the user's email, a reason and a JSON snapshot built by the store.
 */
package ru.elvinex.mobile.ui.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.elvinex.mobile.data.ApiClient
import ru.elvinex.mobile.data.AppSettingsStore
import ru.elvinex.mobile.data.UserSession

/** Sends the current settings snapshot to the server's settings log, off the main thread. */
fun syncLog(
    scope: CoroutineScope,
    theme: MutableState<String>,
    api: ApiClient,
    user: UserSession,
    store: AppSettingsStore,
    reason: String,
    nextTheme: String = theme.value,
) {
    // nextTheme defaults to theme.value at call time, so a caller can pass a new theme before
    // writing it into the state.
    scope.launch(Dispatchers.IO) {
        api.postSettingsLog(
            user.email,
            reason,
            store.snapshotJson(user.email, nextTheme, user.nickname),
        )
    }
}
