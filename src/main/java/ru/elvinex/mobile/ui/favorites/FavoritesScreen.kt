/*
 * Shows the signed-in user's saved messages as a list and lets the user refresh it, open the
 * related chat, or remove an entry. FavoritesScreen owns three state holders (items, loading,
 * error) and passes them to the top-level reload. reload fetches on the IO dispatcher and then
 * writes back either the new list or an error message. The body picks one of three views from that
 * state: a centered spinner, an empty-state hint, or a LazyColumn of FavoriteRow cards. Each row
 * gets a formatted time and two callbacks built from its item, and the remove callback receives
 * the same items and error holders that reload writes.
 */
package ru.elvinex.mobile.ui.favorites

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.elvinex.mobile.data.ApiClient
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.data.FavoriteItem
import ru.elvinex.mobile.data.UserSession
import ru.elvinex.mobile.ui.theme.absolutBgBottom
import ru.elvinex.mobile.ui.theme.absolutBgMid
import ru.elvinex.mobile.ui.theme.absolutBgTop
import ru.elvinex.mobile.ui.theme.absolutCard
import ru.elvinex.mobile.ui.theme.absolutMuted
import ru.elvinex.mobile.ui.theme.absolutTitle

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FavoritesScreen(
    user: UserSession,
    api: ApiClient,
    onOpenChat: (String) -> Unit,
    onBack: () -> Unit,
    embeddedInShell: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // The coroutine scope is tied to this composition, so a reload still in flight is cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // These are kept as MutableState objects rather than delegated vars so they can be handed to
    // reload and the remove action; the `by` reads below are for the UI only.
    val itemsState = remember { mutableStateOf(emptyList<FavoriteItem>()) }
    val loadingState = remember { mutableStateOf(true) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val items by itemsState
    val loading by loadingState
    val error by errorState
    // The formatter is remembered so it is built once per composition, with the locale read at
    // that time; the pattern has no year, so 5 March at 14:07 shows as "05.03 14:07".
    val timeFmt = remember { SimpleDateFormat("dd.MM HH:mm", Locale.getDefault()) }

    // This local wrapper lets the launch effect and the refresh button issue the same call with
    // the same holders.
    fun reload() = reload(scope, itemsState, loadingState, api, user, errorState)

    // Keyed on email only: a new account reloads.
    LaunchedEffect(user.email) { reload() }

    // When embedded in the shell, no gradient is drawn, so the shell's own background shows
    // through; the Scaffold and top bar are transparent for the same reason.
    Box(
        modifier = modifier
            .fillMaxSize()
            .then(
                if (embeddedInShell) Modifier
                else Modifier.background(
                    Brush.verticalGradient(listOf(absolutBgTop, absolutBgMid, absolutBgBottom)),
                ),
            ),
    ) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { FavoritesTitle(embeddedInShell) },
                    navigationIcon = {
                        if (!embeddedInShell) {
                            // The back button is shown only when the screen stands alone, not
                            // inside the shell.
                            IconButton(onClick = onBack) {
                                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = absolutTitle)
                            }
                        }
                    },
                    actions = {
                        IconButton(
                            onClick = { reload() },
                            enabled = !loading,
                        ) {
                            // While loading, the refresh icon is swapped for a small spinner, and
                            // the button is disabled so the button cannot start another reload.
                            if (loading) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(22.dp),
                                    color = absolutTitle,
                                    strokeWidth = 2.dp,
                                )
                            } else {
                                Icon(Icons.Default.Refresh, "Обновить", tint = absolutTitle)
                            }
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
                )
            },
            containerColor = Color.Transparent,
        ) { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
            ) {
                // The error is drawn above whatever content follows, so after a failed refresh the
                // previous list stays visible under the message.
                error?.let {
                    Text(
                        it,
                        modifier = Modifier.padding(horizontal = 16.dp),
                        color = Color(0xFFB24747),
                        fontSize = 13.sp,
                    )
                }
                when {
                    // Branch order matters here: the full-screen spinner is chosen only while
                    // loading and nothing is shown yet; once loading ends with no items, the next
                    // branch takes over.
                    loading && items.isEmpty() -> {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(color = absolutTitle)
                        }
                    }
                    // This branch covers both a successful empty result and a failure with no
                    // cached items; in the failure case the error text and this hint show
                    // together.
                    items.isEmpty() -> {
                        Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                            Text(
                                "Пока пусто.\nДолгое нажатие на сообщение → ★",
                                color = absolutMuted,
                                fontSize = 14.sp,
                            )
                        }
                    }
                    else -> {
                        // Items get 12dp of padding around the list and 8dp of space between
                        // cards.
                        LazyColumn(
                            contentPadding = PaddingValues(12.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Keys must be unique within the list, or LazyColumn throws.
                            items(items, key = { it.id }) { item ->
                                FavoriteRow(
                                    item = item,
                                    timeLabel = formatSavedTime(item.savedAt, timeFmt),
                                    onOpen = FavoriteOpenChatAction(onOpenChat, item),
                                    // The list the server returns after the removal replaces the
                                    // shown one.
                                    onRemove = FavoriteRemoveAction(scope, api, user, item, itemsState, errorState),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

// The screen's load and refresh, on its own state holders.
internal fun reload(
    scope: CoroutineScope,
    items: MutableState<List<FavoriteItem>>,
    loading: MutableState<Boolean>,
    api: ApiClient,
    user: UserSession,
    error: MutableState<String?>,
) {
    // The coroutine runs on the scope passed in from the screen, so the state writes happen there
    // and only the fetch itself moves to the IO dispatcher.
    scope.launch {
        // Show the full-screen spinner only when there is nothing to display yet
        loading.value = items.value.isEmpty()
        // The helper is invoked with the IO coroutine scope as its argument; its value is an
        // ApiResult, which is matched below.
        val r = withContext(Dispatchers.IO) { FavoritesReloadResult(api, user)(this) }
        // Loading is cleared before branching, so the spinner stops on both success and error.
        loading.value = false
        when (r) {
            is ApiResult.Ok -> {
                // A success replaces the whole list and clears any earlier error; on Err the
                // current list is left untouched and only the message changes.
                items.value = r.data
                error.value = null
            }
            is ApiResult.Err -> error.value = r.message
        }
    }
}

// A time of zero or less shows no time (empty string).
private fun formatSavedTime(ms: Long, fmt: SimpleDateFormat): String = if (ms > 0) fmt.format(Date(ms)) else ""

/**
 * Draws one favorite as a tappable rounded card with the peer's name, an optional time, a preview
 * of up to three lines, and a remove button. It is clipped before the background so the corners
 * and ripple are rounded, and made clickable before the padding so the padded area also opens the
 * chat.
 */
@Composable
internal fun FavoriteRow(
    item: FavoriteItem,
    timeLabel: String,
    onOpen: () -> Unit,
    onRemove: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(absolutCard)
            .clickable(onClick = onOpen)
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A blank nickname falls back to the peer's email, and either one is shown with an "@"
            // prefix.
            val title = item.peerNickname.ifBlank { item.peerEmail }
            // The weight lets the name take whatever width the time label leaves and ellipsize on
            // a single line.
            Text(
                "@$title",
                modifier = Modifier.weight(1f),
                color = absolutTitle,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // An empty label from formatSavedTime (time of zero or less) hides the time text
            // completely instead of leaving a gap.
            if (timeLabel.isNotBlank()) {
                Text(timeLabel, color = absolutMuted, fontSize = 11.sp)
            }
        }
        Spacer(Modifier.height(6.dp))
        // A blank preview is replaced by a fixed placeholder word, so the card never shows an
        // empty body.
        Text(
            item.preview.ifBlank { "Сообщение" },
            color = absolutTitle,
            fontSize = 14.sp,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(8.dp))
        // The button is its own clickable inside the clickable card, so a tap on it triggers
        // onRemove rather than onOpen.
        OutlinedButton(
            onClick = onRemove,
            shape = RoundedCornerShape(10.dp),
        ) {
            Text("Убрать из избранного", fontSize = 12.sp)
        }
    }
}
