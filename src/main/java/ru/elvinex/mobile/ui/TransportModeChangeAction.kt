/*
 * Applies a chosen transport mode to state at once, then persists it.
 */
package ru.elvinex.mobile.ui

import androidx.compose.runtime.MutableState
import ru.elvinex.mobile.data.TransportMode
import ru.elvinex.mobile.data.TransportModeStore

/**
 * The state is updated before the store, so the UI reflects the mode even if the store call fails.
 */
internal fun transportModeChangeAction(
    transportStore: TransportModeStore,
    transportMode: MutableState<TransportMode>,
): (TransportMode) -> Unit = { mode ->
    transportMode.value = mode
    transportStore.set(mode)
}
