/*
 * Builds a callback that sets the flag to show the QR.
 */
package ru.elvinex.mobile.ui

import androidx.compose.runtime.MutableState

internal fun showQrAction(showQr: MutableState<Boolean>): () -> Unit = { showQr.value = true }
