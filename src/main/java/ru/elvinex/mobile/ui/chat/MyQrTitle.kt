/*
 * Renders a bold heading in the absolutTitle colour, centred across the full available width.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import ru.elvinex.mobile.ui.theme.absolutTitle

internal object MyQrTitle {
  @Composable operator fun invoke() {
    // TextAlign.Center only centres inside the Text's own bounds, so fillMaxWidth is what makes it
    // centre across the parent.
    Text("Мой QR", modifier = Modifier.fillMaxWidth(), color = absolutTitle, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
  }
}
