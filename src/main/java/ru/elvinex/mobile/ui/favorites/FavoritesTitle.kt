/*
 * Draws the favorites screen title in bold with the theme title colour. The wording depends on
 * whether the screen is embedded in a shell.
 */
package ru.elvinex.mobile.ui.favorites

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import ru.elvinex.mobile.ui.theme.absolutTitle

@Composable
internal fun FavoritesTitle(embeddedInShell: Boolean) {
    Text(
        text = if (embeddedInShell) "Лучшее" else "Избранное",
        color = absolutTitle,
        fontWeight = FontWeight.Bold,
    )
}
