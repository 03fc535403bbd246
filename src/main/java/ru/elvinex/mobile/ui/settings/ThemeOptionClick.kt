/*
 * Handles a tap on a theme option. The shared theme state is updated at once, then a ThemeSaveJob
 * is launched in the given scope to save the choice.
 */
package ru.elvinex.mobile.ui.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.elvinex.mobile.data.ApiClient
import ru.elvinex.mobile.data.AppSettingsStore
import ru.elvinex.mobile.data.UserSession
import ru.elvinex.mobile.ui.i18n.UiStrings

class ThemeOptionClick(
    private val id: String,
    private val scope: CoroutineScope,
    private val theme: MutableState<String>,
    private val onUserUpdated: (UserSession) -> Unit,
    private val strings: UiStrings,
    private val api: ApiClient,
    private val user: UserSession,
    private val store: AppSettingsStore,
    private val hint: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Set before the launch so the new theme shows immediately. If saving fails, ThemeSaveJob
        // only sets the hint and leaves this value as chosen.
        theme.value = id
        scope.launch {
            // The launched coroutine's own scope becomes jobScope; the outer scope goes along for
            // syncLog.
            ThemeSaveJob(
                onUserUpdated,
                id,
                strings,
                api,
                user,
                scope,
                theme,
                store,
                hint,
            )(this)
        }
    }
}
