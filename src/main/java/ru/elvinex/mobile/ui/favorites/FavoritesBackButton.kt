/*
 * Shows a back button only when the screen is not embedded in a shell, and emits nothing
 * otherwise.
 */
package ru.elvinex.mobile.ui.favorites

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
private fun FavoritesBackButton(embeddedInShell: Boolean, onBack: () -> Unit) {
    if (!embeddedInShell) {
        TextButton(onClick = onBack) { Text("Назад") }
    }
}
