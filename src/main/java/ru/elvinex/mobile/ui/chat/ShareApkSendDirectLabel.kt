/*
 * Composable lambda with a RowScope receiver showing one fixed Russian label that names Bluetooth
 * and Nearby as direct routes, in absolutTitle.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.elvinex.mobile.ui.theme.absolutTitle

internal val shareApkSendDirectLabel: @Composable RowScope.() -> Unit = {
  Text(
    text = "Отправить напрямую (Bluetooth / Nearby)",
    color = absolutTitle,
  )
}
