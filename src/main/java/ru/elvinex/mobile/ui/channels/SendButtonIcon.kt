package ru.elvinex.mobile.ui.channels

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shows an ellipsis while sending, an arrow otherwise.
@Composable
internal fun RowScope.SendButtonIcon(sending: Boolean) {
    // The label depends only on sending, never on the draft's content.
    Text(text = if (sending) "…" else "➤")
}
