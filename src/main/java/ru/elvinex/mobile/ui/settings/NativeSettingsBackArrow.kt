/*
 * Draws the back button's left-arrow glyph as text, in the palette's title color at a fixed 22sp
 * size.
 */
package ru.elvinex.mobile.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import ru.elvinex.mobile.ui.theme.AbsolutPalette

class NativeSettingsBackArrow(
    private val palette: AbsolutPalette,
) {
    // Content of the back TextButton, drawn inside its row.
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(
            "←",
            color = palette.title,
            fontSize = 22.sp,
        )
    }
}
