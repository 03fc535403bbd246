/*
 * Composable lambda with a RowScope receiver that renders one fixed Russian stop label, colored
 * with absolutMuted.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.elvinex.mobile.ui.theme.absolutMuted

internal val shareApkStopLabel: @Composable RowScope.() -> Unit = {
  Text(
    text = "Стоп",
    color = absolutMuted,
  )
}
