/*
 * Shows a text button that calls onBack only when the settings screen is not embedded in a shell;
 * when embedded, it draws nothing at all.
 */
package ru.elvinex.mobile.ui.settings

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import ru.elvinex.mobile.ui.theme.AbsolutPalette

class NativeSettingsBackButton(
    private val embeddedInShell: Boolean,
    private val onBack: () -> Unit,
    private val palette: AbsolutPalette,
) {
    @Composable
    operator fun invoke() {
        if (!embeddedInShell) {
            TextButton(onClick = onBack) {
                // The arrow is built from the same palette and gets this button's row scope.
                NativeSettingsBackArrow(palette)(this)
            }
        }
    }
}
