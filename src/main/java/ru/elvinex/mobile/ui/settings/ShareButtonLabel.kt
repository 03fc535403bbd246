/*
 * Supplies a single Text showing strings.shareApp, usable as the content of any RowScope, such as
 * a Button body.
 */
package ru.elvinex.mobile.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.elvinex.mobile.ui.i18n.UiStrings

internal class ShareButtonLabel(
    private val strings: UiStrings,
) {
    @Composable
    operator fun RowScope.invoke() { Text(strings.shareApp) }
}
