/*
 * Returns null for every item, so all chat rows share one content type.
 */
package ru.elvinex.mobile.ui.chat

internal object ChatListNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? =
        null
}
