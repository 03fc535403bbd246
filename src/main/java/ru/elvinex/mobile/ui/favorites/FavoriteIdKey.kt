/*
 * Maps a favorite to its id, so each favorite is keyed by id.
 */
package ru.elvinex.mobile.ui.favorites

import ru.elvinex.mobile.data.FavoriteItem

private val favoriteIdKey: (FavoriteItem) -> Any = { it.id }
