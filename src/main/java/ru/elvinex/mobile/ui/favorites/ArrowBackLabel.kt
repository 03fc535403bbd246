/*
 * Draws a single back-arrow glyph as label text, coloured with the theme's absolutTitle at 22sp.
 */
package ru.elvinex.mobile.ui.favorites

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import ru.elvinex.mobile.ui.theme.absolutTitle

object ArrowBackLabel {
    @Composable
    fun RowScope.Content() {
        Text(
            text = "←",
            color = absolutTitle,
            fontSize = 22.sp
        )
    }
}
