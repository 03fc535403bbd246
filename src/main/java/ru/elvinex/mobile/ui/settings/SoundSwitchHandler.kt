/*
 * Applies the silent switch: it stops the tone player, sets silent in the shared sound state,
 * saves that state for the user's email and calls syncLog with "sound".
 */
package ru.elvinex.mobile.ui.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.elvinex.mobile.audio.AbsolutTonePlayer
import ru.elvinex.mobile.data.ApiClient
import ru.elvinex.mobile.data.AppSettingsStore
import ru.elvinex.mobile.data.AppSoundSettings
import ru.elvinex.mobile.data.UserSession

internal class SoundSwitchHandler(
    private val store: AppSettingsStore,
    private val user: UserSession,
    private val sound: MutableState<AppSoundSettings>,
    private val scope: CoroutineScope,
    private val theme: MutableState<String>,
    private val api: ApiClient,
) : (Boolean) -> Unit {
    /**
     * The new flag is not compared with the current one, so each call saves and syncs even when
     * silent stays the same.
     */
    override fun invoke(silent: Boolean) {
        AbsolutTonePlayer.stop()
        sound.value = sound.value.copy(silent = silent)
        store.setSound(user.email, sound.value.copy(silent = silent))
        syncLog(scope, theme, api, user, store, "sound")
    }
}
