/*
 * Saves a chosen theme. The API call runs on the IO dispatcher. On success, the session with the
 * new theme is passed to onUserUpdated, syncLog records it under "theme", and the hint shows the
 * saved message. On error, the hint shows the returned message.
 */
package ru.elvinex.mobile.ui.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.elvinex.mobile.data.ApiClient
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.data.AppSettingsStore
import ru.elvinex.mobile.data.UserSession
import ru.elvinex.mobile.ui.i18n.UiStrings

class ThemeSaveJob(
    private val onUserUpdated: (UserSession) -> Unit,
    private val id: String,
    private val strings: UiStrings,
    private val api: ApiClient,
    private val user: UserSession,
    private val scope: CoroutineScope,
    private val theme: MutableState<String>,
    private val store: AppSettingsStore,
    private val hint: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(jobScope: CoroutineScope) {
        // withContext suspends until the call returns, so the state writes below run back on the
        // launching coroutine's dispatcher.
        val r = withContext(Dispatchers.IO) {
            SetThemeCall(api, user, id)()
        }
        if (r is ApiResult.Ok) {
            // The returned session gets the newly chosen theme before it is handed on.
            onUserUpdated(r.data.copy(theme = id))
            // Runs only after onUserUpdated has received the updated session.
            syncLog(scope, theme, api, user, store, "theme", id)
            hint.value = strings.themeSaved
        } else if (r is ApiResult.Err) {
            hint.value = r.message
        }
    }
}
