/*
 * Click handler for one language option: it sets the screen's language state, saves the choice for
 * this user's email, shows a hint built for that language, notifies the caller, then posts a
 * settings log to the server.
 */
package ru.elvinex.mobile.ui.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.elvinex.mobile.data.ApiClient
import ru.elvinex.mobile.data.AppSettingsStore
import ru.elvinex.mobile.data.UserSession

internal class LanguageOptionClick(
    private val value: String,
    private val store: AppSettingsStore,
    private val user: UserSession,
    private val onLangChanged: () -> Unit,
    private val uiLang: MutableState<String>,
    private val scope: CoroutineScope,
    private val theme: MutableState<String>,
    private val api: ApiClient,
    private val hint: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The store is written before syncLog runs, and syncLog builds its snapshot from the store
        // for this email after launching.
        uiLang.value = value
        store.setUiLang(user.email, value)
        hint.value = UiHint.langSavedFor(value)
        onLangChanged()
        // The reason names the snapshot field that changed, as "theme" and "sound" do.
        syncLog(scope, theme, api, user, store, "uiLang")
    }
}
