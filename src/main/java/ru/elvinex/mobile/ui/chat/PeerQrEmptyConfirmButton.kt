/*
 * Composable lambda with an empty body, so calling it draws nothing.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.Composable

internal val peerQrEmptyConfirmButton: @Composable () -> Unit = {
}
