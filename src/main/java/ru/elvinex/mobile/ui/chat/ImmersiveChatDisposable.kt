/*
 * Reports immersive chat mode as off when the owning disposable effect is disposed.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.DisposableEffectResult

internal class ImmersiveChatDisposable(
    private val onImmersiveChatChanged: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onImmersiveChatChanged(false)
    }
}
