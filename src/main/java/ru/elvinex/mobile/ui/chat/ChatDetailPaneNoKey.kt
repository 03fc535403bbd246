package ru.elvinex.mobile.ui.chat

/**
 * Returns null for every item, so no per-item key or type is given.
 */
internal val ChatDetailPaneNoKey: (Any?) -> Nothing? = { null }
