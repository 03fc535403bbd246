/*
 * Adds a reload text button that passes the shared items, loading and error state holders, the API
 * client and the session to reload.
 */
package ru.elvinex.mobile.ui.favorites

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.elvinex.mobile.data.ApiClient
import ru.elvinex.mobile.data.FavoriteItem
import ru.elvinex.mobile.data.UserSession

/**
 * The RowScope receiver means this can be called only from inside a Row's content lambda.
 */
@Composable
private fun RowScope.FavoritesReloadAction(
    scope: kotlinx.coroutines.CoroutineScope,
    items: MutableState<List<FavoriteItem>>,
    loading: MutableState<Boolean>,
    api: ApiClient,
    user: UserSession,
    error: MutableState<String?>,
) {
    // Each tap calls reload again with the same state holders, so repeated taps each start their
    // own call.
    TextButton(
        onClick = { reload(scope, items, loading, api, user, error) },
    ) { Text("Обновить") }
}
