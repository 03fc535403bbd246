/*
 * Holds ready-made composable lambdas for the labels of native-call overlay buttons, each drawing
 * one Text in a RowScope. Because they are values rather than functions, they can be passed
 * directly wherever a RowScope content lambda is expected. Every label has a fixed colour except
 * acceptLabel.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * Текстовое содержимое кнопок overlay native-звонка.
 */
internal object NativeCallButtonLabels {
  /**
   * Color.Unspecified lets this accept label take the surrounding content colour, unlike the fixed
   * white of acceptWhiteLabel.
   */
  internal val acceptLabel: @Composable RowScope.() -> Unit = {
    Text("Принять", color = Color.Unspecified, fontWeight = FontWeight.Bold)
  }

  /**
   * Its colour is a fixed value built from a Long, not a theme colour.
   */
  internal val stopRecordLabel: @Composable RowScope.() -> Unit = {
    Text("Стоп запись", color = Color(4294929281L), fontWeight = FontWeight.Bold)
  }

  /**
   * This is the only SemiBold label here; all the others are Bold.
   */
  internal val recordLabel: @Composable RowScope.() -> Unit = {
    Text("Запись", color = Color(4286494463L), fontWeight = FontWeight.SemiBold)
  }

  /**
   * Always white, like acceptWhiteLabel and endLabel.
   */
  internal val declineLabel: @Composable RowScope.() -> Unit = {
    Text("Отклонить", color = Color.White, fontWeight = FontWeight.Bold)
  }

  /**
   * Same text as acceptLabel but always white, whatever the surrounding content colour is.
   */
  internal val acceptWhiteLabel: @Composable RowScope.() -> Unit = {
    Text("Принять", color = Color.White, fontWeight = FontWeight.Bold)
  }

  internal val endLabel: @Composable RowScope.() -> Unit = {
    Text("Завершить", color = Color.White, fontWeight = FontWeight.Bold)
  }
}
