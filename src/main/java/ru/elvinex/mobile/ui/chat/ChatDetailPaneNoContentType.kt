package ru.elvinex.mobile.ui.chat

/**
 * Returns null for every item, so no per-item content type is given.
 */
internal val ChatDetailPaneNoContentType: (Any?) -> Nothing? = { null }
