/*
 * Composable lambda with a RowScope receiver that renders one fixed Russian check label in
 * absolutTitle, using default text styling.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.elvinex.mobile.ui.theme.absolutTitle

internal val shareApkCheckLabel: @Composable RowScope.() -> Unit = {
  Text(
    text = "Проверить",
    color = absolutTitle,
  )
}
