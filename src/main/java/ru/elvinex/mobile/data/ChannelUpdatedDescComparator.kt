/*
 * Orders channels by updatedAt in descending order, so the most recently updated channel comes
 * first.
 */
package ru.elvinex.mobile.data

class ChannelUpdatedDescComparator : Comparator<ChannelItem> {
    override fun compare(a: ChannelItem, b: ChannelItem): Int =
        compareValues(b.updatedAt, a.updatedAt)
}
