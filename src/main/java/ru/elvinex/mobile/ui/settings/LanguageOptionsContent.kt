/*
 * Renders the language picker as a centred, full-width column of four option buttons spaced 10 dp
 * apart. A button shows as selected when its code equals the shared uiLang state. Each button gets
 * its own LanguageOptionClick, built with that code plus the store, session, callback, scope,
 * theme, api and hint state.
 */
package ru.elvinex.mobile.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.elvinex.mobile.data.ApiClient
import ru.elvinex.mobile.data.AppSettingsStore
import ru.elvinex.mobile.data.UserSession

internal class LanguageOptionsContent(
    private val uiLang: MutableState<String>,
    private val store: AppSettingsStore,
    private val user: UserSession,
    private val onLangChanged: () -> Unit,
    private val scope: CoroutineScope,
    private val theme: MutableState<String>,
    private val api: ApiClient,
    private val hint: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // In each pair the first value is the code that is compared and passed on, and the
            // second is only the label shown. List order sets the button order from top to bottom.
            listOf("ru" to "RU", "en" to "EN", "zh" to "中文", "hi" to "HI").forEach { (value, label) ->
                ThemeOptionButton(label, uiLang.value == value, onClick = LanguageOptionClick(value, store, user, onLangChanged, uiLang, scope, theme, api, hint))
            }
        }
    }
}
