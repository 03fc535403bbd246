package ru.elvinex.mobile.ui.chat

/**
 * Maps an index to a key. The index must lie within items.
 */
private fun chatDetailPaneItemKey(
    key: (Any?) -> Any?,
    items: List<Any?>
): (Int) -> Any? = { key(items[it]) }
