/*
 * A no-op chat item callback that ignores the item it receives.
 */
package ru.elvinex.mobile.ui

import ru.elvinex.mobile.data.ChatItem

internal val chatItemIgnore: (ChatItem) -> Unit = {}
