/*
 * Shows one emoji as an 18sp title-coloured label in a row; an empty emoji shows a cross instead.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import ru.elvinex.mobile.ui.theme.absolutTitle

@Composable
internal fun RowScope.EmojiLabel(emoji: String) {
    Text(text = (if (emoji.isEmpty()) "✕" else emoji), color = absolutTitle, fontSize = 18.sp)
}
