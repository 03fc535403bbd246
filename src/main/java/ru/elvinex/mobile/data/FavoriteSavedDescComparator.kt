/*
 * Orders favorites by savedAt in descending order, so the most recently saved item comes first.
 */
package ru.elvinex.mobile.data

class FavoriteSavedDescComparator : Comparator<FavoriteItem> {
    override fun compare(a: FavoriteItem, b: FavoriteItem): Int = compareValues(b.savedAt, a.savedAt)
}
