/*
 * Calling this object as a composable draws nothing, since invoke returns Unit.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.Composable

internal object MyQrEmptyDismissButton {
  @Composable operator fun invoke() = Unit
}
