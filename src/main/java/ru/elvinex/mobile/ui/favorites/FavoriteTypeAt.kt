/*
 * Turns a per-item content-type function into a lookup by position, returning the content type of
 * items[i].
 */
package ru.elvinex.mobile.ui.favorites

import ru.elvinex.mobile.data.FavoriteItem

private class FavoriteTypeAt(
    private val contentType: (FavoriteItem) -> Any?,
    private val items: List<FavoriteItem>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
