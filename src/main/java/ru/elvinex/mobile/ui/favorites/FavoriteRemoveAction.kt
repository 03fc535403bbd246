/*
 * Removes one favorite on the server from a coroutine and writes the outcome into shared Compose
 * state. The network call runs on the IO dispatcher. On success the list the server returns
 * replaces items. On failure the message goes into error.
 */
package ru.elvinex.mobile.ui.favorites

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.elvinex.mobile.data.ApiClient
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.data.FavoriteItem
import ru.elvinex.mobile.data.UserSession

internal class FavoriteRemoveAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val api: ApiClient,
    private val user: UserSession,
    private val item: FavoriteItem,
    private val items: MutableState<List<FavoriteItem>>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // The result is matched after withContext returns, so both state writes run on the
            // launching scope's dispatcher and not on an IO thread.
            when (val r = withContext(Dispatchers.IO) { api.removeFavorite(user.email, item.id) }) {
                is ApiResult.Ok -> items.value = r.data
                is ApiResult.Err -> error.value = r.message
            }
        }
    }
}
