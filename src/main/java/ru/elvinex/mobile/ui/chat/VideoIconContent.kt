/*
 * Composable wrapper that renders ModernVideoIcon using the iconTint colour given at construction.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private class VideoIconContent(private val iconTint: Color) {
  @Composable
  operator fun invoke() {
    ModernVideoIcon(iconTint)
  }
}
