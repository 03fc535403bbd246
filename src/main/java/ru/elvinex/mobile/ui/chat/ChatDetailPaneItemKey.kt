/*
 * Maps a list index to the key of that item.
 */
package ru.elvinex.mobile.ui.chat

internal fun <T> chatDetailPaneItemKey(
    key: (T) -> Any,
    items: List<T>
): (Int) -> Any = { key(items[it]) }
