/*
 * Draws the Russian "remove from favourites" caption as small 12sp text in a fixed colour.
 */
package ru.elvinex.mobile.ui.favorites

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

object RemoveFromFavoritesLabel {
    @Composable
    fun RowScope.Content() {
        Text(
            text = "Убрать из избранного",
            color = Color(0xFFB24747),
            fontSize = 12.sp
        )
    }
}
