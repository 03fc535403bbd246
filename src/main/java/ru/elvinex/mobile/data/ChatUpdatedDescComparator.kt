/*
 * Orders chats by updatedAt in descending order, so the most recently updated chat comes first.
 */
package ru.elvinex.mobile.data

class ChatUpdatedDescComparator : Comparator<ChatItem> {
    override fun compare(a: ChatItem, b: ChatItem): Int = compareValues(b.updatedAt, a.updatedAt)
}
