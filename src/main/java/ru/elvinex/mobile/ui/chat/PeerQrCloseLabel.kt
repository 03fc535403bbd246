/*
 * Composable lambda with a RowScope receiver, so it runs only inside a row; it renders one fixed
 * Russian label in absolutMuted.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.elvinex.mobile.ui.theme.absolutMuted

internal val peerQrCloseLabel: @Composable RowScope.() -> Unit = {
  Text(
    text = "Закрыть",
    color = absolutMuted,
  )
}
