/*
 * Maps a list index to the content type of that item.
 */
package ru.elvinex.mobile.ui.chat

internal fun <T> chatDetailPaneContentType(
    contentType: (T) -> Any?,
    items: List<T>
): (Int) -> Any? = { contentType(items[it]) }
