/*
 * Holds the two fixed label blocks for the channels top bar; being vals in an object, each block
 * is created once.
 */
package ru.elvinex.mobile.ui.channels

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.elvinex.mobile.ui.theme.absolutTitle

/** Содержимое кнопок «Создать» и «Обновить» верхней панели каналов (TopBarActions). */
internal object ChannelsTopBarLabels {
    /**
     * Both blocks use absolutTitle, matching the other top-bar buttons.
     */
    val createLabel: @Composable RowScope.() -> Unit = { Text("Создать", color = absolutTitle) }

    val refreshLabel: @Composable RowScope.() -> Unit = { Text("Обновить", color = absolutTitle) }
}
