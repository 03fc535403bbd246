/*
 * Turns a per-item key function into a lookup by position, where index i yields the key of
 * items[i].
 */
package ru.elvinex.mobile.ui.favorites

import ru.elvinex.mobile.data.FavoriteItem

private class FavoriteKeyAt(
    private val key: (FavoriteItem) -> Any,
    private val items: List<FavoriteItem>,
) : (Int) -> Any {
    /**
     * An index outside the list makes the List get call throw.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
