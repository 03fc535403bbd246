/*
 * Builds the favorites list content from a snapshot of the shared items state. Each row is keyed
 * by item id, shows a formatted save time, opens its chat and can remove itself. Removal runs the
 * API call on the IO dispatcher inside the given scope. On success it drops the item from the
 * shared list state; on failure it writes the message to the error state. The class is a function
 * of LazyListScope, so it is applied wherever list content is expected.
 */
package ru.elvinex.mobile.ui.favorites

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.elvinex.mobile.data.ApiClient
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.data.FavoriteItem
import ru.elvinex.mobile.data.UserSession

/**
 * Содержимое списка избранного: строка на каждый элемент с временем сохранения,
 * открытием чата и удалением из избранного.
 */
private class FavoritesItemsBuilder(
    private val itemsState: MutableState<List<FavoriteItem>>,
    private val timeFmt: SimpleDateFormat,
    private val onOpenChat: (String) -> Unit,
    private val scope: CoroutineScope,
    private val api: ApiClient,
    private val user: UserSession,
    private val errorState: MutableState<String?>,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        // Reads the state once, so every index and key in this call refers to the same list.
        val items: List<FavoriteItem> = itemsState.value
        val itemKeyGen: ((FavoriteItem) -> Any)? = { it.id }
        // Keys rows by item id, so when earlier items are removed each remaining row keeps its
        // remembered state.
        val keyFactory: ((Int) -> Any)? =
            if (itemKeyGen != null) {
                { index -> itemKeyGen(items[index]) }
            } else {
                null
            }
        listScope.items(
            count = items.size,
            key = keyFactory,
            contentType = { null },
            itemContent = { index ->
                    val item = items[index]
                    val savedTime =
                        if (item.savedAt > 0) {
                            // Treats savedAt as epoch milliseconds; zero or a negative value gives
                            // an empty label instead.
                            timeFmt.format(Date(item.savedAt))
                        } else {
                            ""
                        }
                    val openChat =
                        remember(onOpenChat, item) {
                            { onOpenChat(item.chatId) }
                        }
                    val removeFav: () -> Unit = {
                        scope.launch {
                            // Runs the network call off the main thread, then resumes in the
                            // scope's own context to update state.
                            val result = withContext(Dispatchers.IO) {
                                api.removeFavorite(user.email, item.id)
                            }
                            if (result is ApiResult.Ok) {
                                // Filters the current state value rather than the captured
                                // snapshot, so removals made meanwhile are kept; every entry with
                                // this id is dropped.
                                itemsState.value = itemsState.value.filterNot { it.id == item.id }
                            } else if (result is ApiResult.Err) {
                                // On failure the item stays listed and the result's message is
                                // published for display.
                                errorState.value = result.message
                            }
                        }
                    }
                    FavoriteRow(
                        item = item,
                        timeLabel = savedTime,
                        onOpen = openChat,
                        onRemove = removeFav,
                    )
                },
        )
    }
}
