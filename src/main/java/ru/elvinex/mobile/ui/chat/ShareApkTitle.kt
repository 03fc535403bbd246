/*
 * Composable lambda with no receiver that renders one fixed Russian heading in bold absolutTitle
 * text, centered across the width.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import ru.elvinex.mobile.ui.theme.absolutTitle

/**
 * fillMaxWidth gives the Text the whole width it is offered, which TextAlign.Center needs in order
 * to center the line instead of wrapping it tightly.
 */
internal val shareApkTitle: @Composable () -> Unit = {
  Text(
    text = "Поделиться приложением",
    modifier = Modifier.fillMaxWidth(),
    color = absolutTitle,
    fontWeight = FontWeight.Bold,
    textAlign = TextAlign.Center,
  )
}
