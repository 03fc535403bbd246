/*
 * Content-type function that gives every favorite the same null type.
 */
package ru.elvinex.mobile.ui.favorites

import ru.elvinex.mobile.data.FavoriteItem

private val noContentType: (FavoriteItem) -> Any? = { null }
