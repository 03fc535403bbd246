/*
 * Builds a callback that sets the caller's showQr flag to false.
 */
package ru.elvinex.mobile.ui

import androidx.compose.runtime.MutableState

internal fun qrDismissAction(showQr: MutableState<Boolean>): () -> Unit = {
    showQr.value = false
}
