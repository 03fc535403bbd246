package ru.elvinex.mobile.ui

import androidx.compose.runtime.MutableState

/**
 * The returned callback only clears showQr and touches nothing else.
 */
internal fun AppRootQrDismiss(showQr: MutableState<Boolean>): () -> Unit = {
    showQr.value = false
}
