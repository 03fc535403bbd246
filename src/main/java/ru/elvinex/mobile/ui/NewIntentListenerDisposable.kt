/*
 * Removes an activity's new-intent listener when a Compose disposable effect ends.
 */
package ru.elvinex.mobile.ui

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.util.Consumer

class NewIntentListenerDisposable(
    private val activity: ComponentActivity,
    private val listener: Consumer<Intent>,
) : DisposableEffectResult {
    /**
     * The listener must be the same instance that was registered.
     */
    override fun dispose() = activity.removeOnNewIntentListener(listener)
}
