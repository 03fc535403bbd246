/*
 * Stops the chat controller when the owning Compose disposable effect is disposed or restarted.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import ru.elvinex.mobile.data.ChatController

internal class ChatStopDisposable(
    private val controller: ChatController,
) : DisposableEffectResult {
    override fun dispose() {
        controller.stop()
    }
}
