/*
 * Builds a drag callback that moves a ScrollState by each drag delta, launching every scroll in
 * the given scope.
 */
package ru.elvinex.mobile.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun RailDragHandler(
    railScrollScope: CoroutineScope,
    railScroll: ScrollState,
): (PointerInputChange, Float) -> Unit = { _, dragAmount ->
    railScrollScope.launch {
        // Subtracting moves content with the finger; e.g. value 100, drag +30 gives 70, clamped to
        // 0..maxValue.
        val next = (railScroll.value - dragAmount).toInt().coerceIn(0, railScroll.maxValue)
        railScroll.scrollTo(next)
    }
}
