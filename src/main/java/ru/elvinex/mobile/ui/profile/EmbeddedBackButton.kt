/*
 * Draws a back text button wired to onBack only when embeddedInShell is false; otherwise it
 * renders nothing.
 */
package ru.elvinex.mobile.ui.profile

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun EmbeddedBackButton(embeddedInShell: Boolean, onBack: () -> Unit) {
    if (!embeddedInShell) {
        TextButton(onClick = onBack) { Text("Назад") }
    }
}
