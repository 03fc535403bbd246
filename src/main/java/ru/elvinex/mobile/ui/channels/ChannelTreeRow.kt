package ru.elvinex.mobile.ui.channels

import ru.elvinex.mobile.data.ChannelItem

/** Плоская строка дерева каналов: канал + уровень вложенности. */
internal data class ChannelTreeRow(val channel: ChannelItem, val depth: Int)
