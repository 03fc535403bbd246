/*
 * Handles a tap on one message tone option in the same way as the call tone handler, but for
 * messageTone. A changed tone is written to the shared state, saved for the user's email and
 * followed by a "sound" syncLog.
 */
package ru.elvinex.mobile.ui.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.elvinex.mobile.audio.AbsolutTonePlayer
import ru.elvinex.mobile.data.ApiClient
import ru.elvinex.mobile.data.AppSettingsStore
import ru.elvinex.mobile.data.AppSoundSettings
import ru.elvinex.mobile.data.UserSession

internal class MessageToneHandler(
    private val tone: String,
    private val store: AppSettingsStore,
    private val user: UserSession,
    private val sound: MutableState<AppSoundSettings>,
    private val scope: CoroutineScope,
    private val theme: MutableState<String>,
    private val api: ApiClient,
) : () -> Unit {
    override fun invoke() {
        // Only a different tone leads to a copy, a save and a sync.
        if (sound.value.messageTone != tone) {
            val settings = sound.value.copy(messageTone = tone)
            sound.value = settings
            store.setSound(user.email, settings)
            syncLog(scope, theme, api, user, store, "sound")
        }
        // Runs even when the tone is unchanged, and unlike the call path it takes no Context.
        AbsolutTonePlayer.toggleMessage(tone)
    }
}
