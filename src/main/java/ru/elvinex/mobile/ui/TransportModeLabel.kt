/*
 * Shows one transport mode as menu text, adding a check mark and bold weight when it equals the
 * current mode.
 */
package ru.elvinex.mobile.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import ru.elvinex.mobile.data.TransportMode

@Composable
internal fun TransportModeLabel(transportMode: TransportMode, mode: TransportMode) {
    val selected = transportMode == mode
    // The shown label always comes from mode, not from transportMode.
    Text(
        text = if (selected) "✓ ${mode.label}" else mode.label,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
    )
}
