/*
 * Builds a callback that writes the reported collapsed flag into shared state.
 */
package ru.elvinex.mobile.ui

import androidx.compose.runtime.MutableState

internal fun chatRailCollapsedChange(chatRailCollapsed: MutableState<Boolean>): (Boolean) -> Unit =
    { collapsed -> chatRailCollapsed.value = collapsed }
