package ru.elvinex.mobile.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Hides the QR hint after a short delay.
internal fun qrHintClear(qrHint: MutableState<String?>): suspend CoroutineScope.() -> Unit = {
    delay(2500)
    qrHint.value = null
}
