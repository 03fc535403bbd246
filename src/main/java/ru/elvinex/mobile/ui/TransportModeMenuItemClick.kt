/*
 * Builds a menu item click handler that reports the chosen mode, then closes the menu.
 */
package ru.elvinex.mobile.ui

import androidx.compose.runtime.MutableState
import ru.elvinex.mobile.data.TransportMode

internal fun TransportModeMenuItemClick(
    onTransportMode: (TransportMode) -> Unit,
    mode: TransportMode,
    linkMenuOpen: MutableState<Boolean>,
): () -> Unit = {
    onTransportMode(mode)
    linkMenuOpen.value = false
}
