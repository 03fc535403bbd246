/*
 * Composable RowScope lambda whose body is empty, so it emits nothing.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal val peerQrEmptyScanLabel: @Composable RowScope.() -> Unit = {
}
