/*
 * A no-op chat item selection callback that discards the given item.
 */
package ru.elvinex.mobile.ui

import ru.elvinex.mobile.data.ChatItem

internal val chatItemSelectIgnore: (ChatItem) -> Unit = {}
