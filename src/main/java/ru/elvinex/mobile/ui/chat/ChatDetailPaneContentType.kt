package ru.elvinex.mobile.ui.chat

/**
 * Maps an index to a content type. The index must lie within items.
 */
private fun chatDetailPaneContentType(
    contentType: (Any?) -> Any?,
    items: List<Any?>
): (Int) -> Any? = { contentType(items[it]) }
