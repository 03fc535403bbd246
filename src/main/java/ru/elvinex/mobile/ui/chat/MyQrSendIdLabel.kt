/*
 * Draws a fixed Russian label in the theme's absolutTitle colour, for use inside a Row.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ru.elvinex.mobile.ui.theme.absolutTitle

internal object MyQrSendIdLabel {
  /**
   * Needs a RowScope receiver, so it can only be called from row content.
   */
  @Composable operator fun RowScope.invoke() {
    Text("Отправить ID", color = absolutTitle)
  }
}
