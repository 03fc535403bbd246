/*
 * Turns the tree rows into lazy-list items, one ChannelRow each, indented by the row's depth and
 * shown expanded when its channel id is in expandedIds.
 */
package ru.elvinex.mobile.ui.channels

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

// Rows are keyed by channel id; only channels with children toggle expansion.
internal class TreeRowsContent(
    private val treeRows: List<ChannelTreeRow>,
    private val expandedIds: Set<String>,
    private val onToggleExpand: (String) -> Unit,
    private val onOpen: (String) -> Unit,
) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        // Ids must be unique across treeRows, because Compose lazy lists reject duplicate keys.
        scope.items(treeRows, key = { it.channel.id }) { row ->
            ChannelRow(
                channel = row.channel,
                depth = row.depth,
                expanded = expandedIds.contains(row.channel.id),
                onToggleExpand = {
                    if (row.channel.hasChildren) {
                        // Leaf rows swallow the toggle, so onToggleExpand only receives ids of
                        // channels that have children.
                        onToggleExpand(row.channel.id)
                    }
                },
                onOpen = {
                    onOpen(row.channel.id)
                },
            )
        }
    }
}
