/*
 * Renders the localized settings heading in bold. It uses the palette's title color, the same
 * color the back arrow uses, so both match.
 */
package ru.elvinex.mobile.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import ru.elvinex.mobile.ui.i18n.UiStrings
import ru.elvinex.mobile.ui.theme.AbsolutPalette

class NativeSettingsTitle(
    private val strings: UiStrings,
    private val palette: AbsolutPalette,
) {
    @Composable
    operator fun invoke() {
        Text(
            strings.settings,
            color = palette.title,
            fontWeight = FontWeight.Bold,
        )
    }
}
