/*
 * Adds the create and refresh text buttons to the top bar row, passing each callback straight
 * through, with button content from ChannelsTopBarLabels.
 */
package ru.elvinex.mobile.ui.channels

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.TopBarActions(
    onCreate: () -> Unit,
    onRefresh: () -> Unit,
) {
    TextButton(onClick = onCreate, content = ChannelsTopBarLabels.createLabel)
    TextButton(onClick = onRefresh, content = ChannelsTopBarLabels.refreshLabel)
}
