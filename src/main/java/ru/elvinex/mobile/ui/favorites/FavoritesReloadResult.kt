/*
 * Fetches the current user's favorites through the API by session email, as a suspend call that
 * returns the raw ApiResult for the caller to handle.
 */
package ru.elvinex.mobile.ui.favorites

import kotlinx.coroutines.CoroutineScope
import ru.elvinex.mobile.data.ApiClient
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.data.FavoriteItem
import ru.elvinex.mobile.data.UserSession

internal class FavoritesReloadResult(
    private val api: ApiClient,
    private val user: UserSession,
) {
    @Suppress("unused", "UNUSED_PARAMETER")
    suspend operator fun invoke(scope: CoroutineScope): ApiResult<List<FavoriteItem>> = api.listFavorites(user.email)
}
