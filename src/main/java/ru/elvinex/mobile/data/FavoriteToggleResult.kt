/*
 * Pairs the starred flag after a toggle with the resulting list of favorites.
 */
package ru.elvinex.mobile.data

data class FavoriteToggleResult(
    val starred: Boolean,
    val items: List<FavoriteItem>,
)
