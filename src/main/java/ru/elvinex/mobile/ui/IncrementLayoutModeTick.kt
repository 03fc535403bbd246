/*
 * Builds a callback that bumps the layout mode tick by one per call.
 */
package ru.elvinex.mobile.ui

import androidx.compose.runtime.MutableState

internal fun incrementLayoutModeTick(layoutModeTick: MutableState<Int>): () -> Unit = { layoutModeTick.value += 1 }
