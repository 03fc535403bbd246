/*
 * Composable lambda with a RowScope receiver that renders one fixed Russian label about opening a
 * hotspot, colored with absolutTitle.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.elvinex.mobile.ui.theme.absolutTitle

internal val shareApkOpenHotspotLabel: @Composable RowScope.() -> Unit = {
  Text(
    text = "Открыть точку доступа",
    color = absolutTitle,
  )
}
