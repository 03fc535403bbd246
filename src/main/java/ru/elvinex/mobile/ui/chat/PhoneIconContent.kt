/*
 * Composable wrapper that draws ModernPhoneIcon with the iconTint colour fixed at construction.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private class PhoneIconContent(private val iconTint: Color) {
  @Composable
  operator fun invoke() {
    ModernPhoneIcon(iconTint)
  }
}
