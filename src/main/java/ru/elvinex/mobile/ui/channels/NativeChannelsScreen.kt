/*
 * Shows the channels either as an expandable tree or as one open channel with its messages and a
 * send field, and runs the send, create, delete and add-member actions through ApiClient. All
 * screen state is remembered here and handed down as MutableState or plain values. Loads run on
 * the IO dispatcher and write their results back on the screen's coroutine scope. The list reloads
 * through reloadList when the search text or scope filter changes or Refresh is tapped. Setting
 * openId fetches that channel, and ChannelDetail replaces the list once the fetch returns.
 */
package ru.elvinex.mobile.ui.channels

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.elvinex.mobile.data.ApiClient
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.data.ChannelItem
import ru.elvinex.mobile.data.UserSession
import ru.elvinex.mobile.ui.theme.absolutBgBottom
import ru.elvinex.mobile.ui.theme.absolutBgMid
import ru.elvinex.mobile.ui.theme.absolutBgTop
import ru.elvinex.mobile.ui.theme.absolutCard
import ru.elvinex.mobile.ui.theme.absolutMuted
import ru.elvinex.mobile.ui.theme.absolutTitle

/** Каналы: дерево с поиском и фильтром, открытый канал с лентой и полем ввода, создание и удаление. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NativeChannelsScreen(
    user: UserSession,
    api: ApiClient,
    onBack: () -> Unit,
    onOpenFavorites: () -> Unit,
    embeddedInShell: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // The scope lives as long as this composition, and reloadList, send, create, delete and
    // add-member all launch into it.
    val scope = rememberCoroutineScope()
    // Holds the flat list exactly as the server returned it. The tree shape is rebuilt from it on
    // every recomposition.
    val channels = remember { mutableStateOf(emptyList<ChannelItem>()) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val search = remember { mutableStateOf("") }
    // "" = all scopes; ApiClient.listChannels sends no scope for a blank value.
    val scopeFilter = remember { mutableStateOf("") }
    // The ids of expanded rows. A collapsed parent keeps its children's ids here, so expanding it
    // again restores the deeper levels.
    val expandedIds = remember { mutableStateOf(emptySet<String>()) }
    // openId is the requested channel, and openChannel is the last loaded copy of it. The detail
    // view needs both to be set.
    val openId = remember { mutableStateOf<String?>(null) }
    val openChannel = remember { mutableStateOf<ChannelItem?>(null) }
    val showCreate = remember { mutableStateOf(false) }
    // A null or blank createParentId means a top-level channel. createParentScope is only set when
    // a sub-channel is started from the detail view.
    val createParentId = remember { mutableStateOf<String?>(null) }
    val createParentScope = remember { mutableStateOf("public") }
    val showAddMember = remember { mutableStateOf(false) }
    // Passed down to ChannelDetail as a plain Boolean.
    var sending by remember { mutableStateOf(false) }

    // First show, and again whenever the search text or the scope filter changes.
    LaunchedEffect(user.email, search.value, scopeFilter.value) {
        // reloadList launches on the screen scope, not on this effect's scope, so a key change
        // does not cancel a load already under way. Each load that finishes writes channels in
        // turn.
        reloadList(scope, channels, loading, api, user, search, scopeFilter, error)
    }
    // A new openId cancels the previous fetch, because the fetch runs inside this effect.
    LaunchedEffect(openId.value) {
        // Closing the channel sets openId to null, so nothing is fetched then.
        val id = openId.value ?: return@LaunchedEffect
        // On Err, openChannel keeps its previous value and the list stays on screen with the error
        // shown.
        when (val r = withContext(Dispatchers.IO) { loadChannelRequest(api, user, id) }) {
            is ApiResult.Ok -> openChannel.value = r.data
            is ApiResult.Err -> error.value = r.message
        }
    }

    // null and "" both mean all scopes.
    val onScopeFilter: (String?) -> Unit = { scopeFilter.value = it.orEmpty() }
    // A send with no channel loaded does nothing.
    val onSend: (String) -> Unit = { text ->
        openChannel.value?.let { ch ->
            scope.launch {
                sending = true
                // The server's reply can carry the updated channel and a new list.
                val r = withContext(Dispatchers.IO) { api.sendChannelMessage(user.email, ch.id, text) }
                sending = false
                if (r is ApiResult.Ok) {
                    // The open channel is replaced only when the reply includes it. The list is
                    // replaced only when the returned list is non-empty, so an empty list in the
                    // reply leaves the current one in place.
                    r.data.channel?.let { openChannel.value = it }
                    if (r.data.channels.isNotEmpty()) channels.value = r.data.channels
                    error.value = null
                } else if (r is ApiResult.Err) {
                    error.value = r.message
                }
            }
        }
    }

    // Embedded in the shell, the screen draws no gradient of its own and shows no back arrow, so
    // the host's background shows through.
    Box(
        modifier = modifier
            .fillMaxSize()
            .then(
                if (embeddedInShell) Modifier
                else Modifier.background(Brush.verticalGradient(listOf(absolutBgTop, absolutBgMid, absolutBgBottom))),
            ),
    ) {
        // The transparent container and top bar let the gradient behind them show.
        Scaffold(
            containerColor = Color.Transparent,
            topBar = {
                TopAppBar(
                    title = { Text("Каналы", color = absolutTitle, fontWeight = FontWeight.SemiBold) },
                    navigationIcon = {
                        if (!embeddedInShell) {
                            TextButton(onClick = onBack) { Text("←", color = absolutTitle, fontSize = 22.sp) }
                        }
                    },
                    actions = {
                        TextButton(onClick = onOpenFavorites) { Text("★", color = absolutTitle) }
                        TopBarActions(
                            onCreate = {
                                createParentId.value = null
                                showCreate.value = true
                            },
                            onRefresh = { reloadList(scope, channels, loading, api, user, search, scopeFilter, error) },
                        )
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
                )
            },
        ) { padding ->
            Column(
                modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // One error line serves both views and sits above whichever one is shown.
                error.value?.let { Text(it, color = Color(0xFFB24747), fontSize = 13.sp) }
                val detail = openChannel.value
                // While openId is set but the channel has not loaded yet, the search and tree stay
                // visible.
                if (openId.value != null && detail != null) {
                    // Delete launches deleteChannelAndRefresh, which closes the channel and
                    // replaces the list only on success.
                    ChannelDetail(
                        channel = detail,
                        sending = sending,
                        onSend = onSend,
                        onClose = {
                            openId.value = null
                            openChannel.value = null
                        },
                        onCreateChild = {
                            createParentId.value = detail.id
                            createParentScope.value = detail.scope
                            showCreate.value = true
                        },
                        onAddMember = { showAddMember.value = true },
                        onDelete = {
                            scope.launch { deleteChannelAndRefresh(api, user, detail, channels, openId, openChannel, error) }
                        },
                    )
                } else {
                    // Each edit changes search.value, a key of the first LaunchedEffect, so every
                    // keystroke starts a new reload.
                    OutlinedTextField(
                        value = search.value,
                        onValueChange = { search.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        placeholder = { Text("Поиск каналов") },
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The chip states follow scopeFilter: "" selects Все, "personal" selects
                        // Личные and "public" selects Общественные.
                        FilterChip(selected = scopeFilter.value.isEmpty(), onClick = ScopeAllClick(onScopeFilter), label = { Text("Все") })
                        FilterChip(selected = scopeFilter.value == "personal", onClick = ScopePersonalClick(onScopeFilter), label = { Text("Личные") })
                        FilterChip(selected = scopeFilter.value == "public", onClick = ScopePublicClick(onScopeFilter), label = { Text("Общественные") })
                    }
                    // This also appears when a search matches nothing, but not while a load is
                    // running.
                    if (!loading.value && channels.value.isEmpty()) {
                        Text("Каналов пока нет", color = absolutMuted, fontSize = 14.sp)
                    }
                    // The tree rows are recomputed from the current list and expanded set on each
                    // recomposition.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        content = TreeRowsContent(
                            buildTreeRows(channels.value, expandedIds.value),
                            expandedIds.value,
                            onToggleExpand = { id ->
                                expandedIds.value = if (id in expandedIds.value) expandedIds.value - id else expandedIds.value + id
                            },
                            onOpen = { id -> openId.value = id },
                        ),
                    )
                }
            }
        }
    }

    // The create dialog serves both entry points. The top-bar button clears createParentId first,
    // and the detail view sets it to the open channel.
    if (showCreate.value) {
        // child only changes the title and hides the personal checkbox.
        CreateChannelDialog(
            child = !createParentId.value.isNullOrBlank(),
            onDismiss = {
                showCreate.value = false
                createParentId.value = null
            },
            onCreate = { title, description, personal, indexed, writePolicy ->
                scope.launch {
                    // Receives the parent, the dialog flag and the list, open-channel and filter
                    // states, together with this scope.
                    createChannelAndRefresh(
                        createParentId, api, user, title, description, personal, indexed, writePolicy,
                        createParentScope, showCreate, expandedIds, channels, openId, openChannel, scope,
                        loading, search, scopeFilter, error,
                    )
                }
            },
        )
    }
    // Only reachable from ChannelDetail, so openChannel is set when the dialog is opened.
    if (showAddMember.value) {
        AddMemberDialog(
            onDismiss = { showAddMember.value = false },
            onAdd = { memberEmail ->
                scope.launch { addMemberAndRefresh(api, user, memberEmail, openChannel, showAddMember, error) }
            },
        )
    }
}

/** Reloads the flat list in [scope]: the current search and scope filter, errors into [error]. */
internal fun reloadList(
    scope: CoroutineScope,
    channels: MutableState<List<ChannelItem>>,
    loading: MutableState<Boolean>,
    api: ApiClient,
    user: UserSession,
    search: MutableState<String>,
    scopeFilter: MutableState<String>,
    error: MutableState<String?>,
) {
    // loading is true from the start of the request until either result has been written.
    scope.launch {
        loading.value = true
        when (val r = withContext(Dispatchers.IO) { loadChannelList(api, user, search, scopeFilter) }) {
            is ApiResult.Ok -> {
                // A successful load also clears any earlier error.
                channels.value = r.data
                error.value = null
            }
            is ApiResult.Err -> error.value = r.message
        }
        loading.value = false
    }
}

/** Deletes the open channel; the server answers with the remaining list. */
internal fun deleteChannelRequest(api: ApiClient, user: UserSession, detail: ChannelItem): ApiResult<List<ChannelItem>> =
    api.deleteChannel(user.email, detail.id)

/**
 * Tree rows from the flat list: a channel whose parent is not in the list is a root; children
 * follow their parent, in list order, only while the parent is expanded.
 */
internal fun buildTreeRows(channels: List<ChannelItem>, expandedIds: Set<String>): List<ChannelTreeRow> {
    // Parents are only checked against ids in this list, so a search result whose parent was
    // filtered out becomes a root.
    val ids = channels.map { it.id }.toSet()
    // Grouping keeps list order inside each parent. A parentId that is missing or not in the list
    // becomes the null key, which marks a root.
    val byParent = channels.groupBy { it.parentId?.takeIf { p -> p in ids } }
    val rows = mutableListOf<ChannelTreeRow>()
    // Depth-first: each row is followed at once by its expanded subtree. Channels that only lead
    // back to one another through parentId are never reached from a root, so they never appear.
    fun add(parent: String?, depth: Int) {
        byParent[parent].orEmpty().forEach { ch ->
            rows += ChannelTreeRow(ch, depth)
            if (ch.id in expandedIds) add(ch.id, depth + 1)
        }
    }
    // For example, with A a root, B under A and C under a parent X not in the list, the roots are
    // A and C. Expanded {} gives A(0), C(0), and expanded {A} gives A(0), B(1), C(0).
    add(null, 0)
    return rows
}

/**
 * One tree row: the whole card opens the channel, while the arrow button toggles expansion without
 * opening it.
 */
@Composable
internal fun ChannelRow(
    channel: ChannelItem,
    depth: Int,
    expanded: Boolean,
    onToggleExpand: () -> Unit,
    onOpen: () -> Unit,
) {
    // The start padding comes before background, so the card itself moves right: depth 2 gives a
    // 40 dp indent.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = (depth * 20).dp)
            .background(absolutCard, RoundedCornerShape(12.dp))
            .clickable(onClick = onOpen)
            .padding(horizontal = 8.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The arrow depends on the item's hasChildren flag, not on the rows built here.
        if (channel.hasChildren) {
            TextButton(onClick = onToggleExpand) { Text(if (expanded) "▾" else "▸", color = absolutTitle) }
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(channel.title, color = absolutTitle, fontWeight = FontWeight.SemiBold)
            // The line shows the scope label, a middle dot and the message count, for example
            // "Личный · 12".
            Text("${channel.scopeLabel} · ${channel.messagesCount}", color = absolutMuted, fontSize = 12.sp)
        }
    }
}

/**
 * The open channel: header, owner actions, message feed, and an input row when the user may write.
 * Delete asks for confirmation first.
 */
@Composable
private fun ChannelDetail(
    channel: ChannelItem,
    sending: Boolean,
    onSend: (String) -> Unit,
    onClose: () -> Unit,
    onCreateChild: () -> Unit,
    onAddMember: () -> Unit,
    onDelete: () -> Unit,
) {
    // Keyed on channel.id, so the draft and confirm flag reset when a different channel opens but
    // survive a refreshed copy of the same one.
    val draft = remember(channel.id) { mutableStateOf("") }
    val confirmDelete = remember(channel.id) { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onClose) { Text("←", color = absolutTitle, fontSize = 20.sp) }
            Column(modifier = Modifier.weight(1f)) {
                Text(channel.title, color = absolutTitle, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                Text(channel.scopeLabel, color = absolutMuted, fontSize = 12.sp)
            }
        }
        if (channel.description.isNotBlank()) Text(channel.description, color = absolutMuted, fontSize = 13.sp)
        // Only owners get sub-channel, member and delete actions, and adding a member is offered
        // only for personal channels.
        if (channel.isOwner) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                TextButton(onClick = onCreateChild) { Text("Подканал") }
                if (channel.scope == "personal") TextButton(onClick = onAddMember) { Text("Участник") }
                TextButton(onClick = { confirmDelete.value = true }) { Text("Удалить", color = Color(0xFFB24747)) }
            }
        }
        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The message id is the key, so rows keep their identity when the feed is replaced
            // after a send.
            items(channel.messages, key = { it.id }) { m ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(absolutCard, RoundedCornerShape(12.dp))
                        .padding(10.dp),
                ) {
                    Text(m.authorLabel, color = absolutMuted, fontSize = 12.sp)
                    Text(m.text, color = absolutTitle)
                }
            }
        }
        // Without write rights the input row is absent.
        if (channel.canWrite) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The keyboard Send action and the button build their handlers from the same
                // sending flag, send callback and draft.
                OutlinedTextField(
                    value = draft.value,
                    onValueChange = DraftChangeHandler(draft),
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Сообщение") },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = SendOnKeyboardAction(sending, onSend, draft)),
                )
                Button(onClick = SendOnClick(sending, onSend, draft)) { SendButtonIcon(sending) }
            }
        }
    }
    // Deletion only runs from the confirm button. Dismissing or cancelling just resets the flag.
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = CancelDeleteClick(confirmDelete),
            title = { Text("Удалить канал «${channel.title}»?") },
            text = { Text("Подканалы тоже будут удалены.") },
            confirmButton = { TextButton(onClick = ConfirmDeleteClick(onDelete, confirmDelete)) { Text("Удалить") } },
            dismissButton = { TextButton(onClick = CancelDeleteClick(confirmDelete)) { Text("Отмена") } },
        )
    }
}

/**
 * The dialog's fields reset each time it opens, because their remembered state leaves with it when
 * showCreate turns false.
 */
@Composable
private fun CreateChannelDialog(
    child: Boolean,
    onDismiss: () -> Unit,
    onCreate: (title: String, description: String, personal: Boolean, indexed: Boolean, writePolicy: String) -> Unit,
) {
    var title by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    // For a sub-channel the personal box is hidden, so personal stays false.
    var personal by remember { mutableStateOf(false) }
    var indexed by remember { mutableStateOf(true) }
    // Holds one of "everyone", "members" or "owner_only". These are the values the chips below
    // set.
    var writePolicy by remember { mutableStateOf("everyone") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (child) "Новый подканал" else "Новый канал") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(value = title, onValueChange = { title = it }, singleLine = true, label = { Text("Название") })
                OutlinedTextField(value = description, onValueChange = { description = it }, label = { Text("Описание") })
                // A sub-channel takes its parent's scope.
                if (!child) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = personal, onCheckedChange = { personal = it })
                        Text("Личный")
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = indexed, onCheckedChange = { indexed = it })
                    Text("В поиске")
                }
                Text("Кто пишет:", color = absolutMuted, fontSize = 12.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Exactly one chip is selected at a time, because each one compares against
                    // the single writePolicy value.
                    listOf("everyone" to "Все", "members" to "Участники", "owner_only" to "Владелец").forEach { (value, label) ->
                        FilterChip(selected = writePolicy == value, onClick = { writePolicy = value }, label = { Text(label) })
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onCreate(title, description, personal, indexed, writePolicy) }, enabled = title.isNotBlank()) {
                // The button stays disabled while the title is blank or only spaces.
                Text("Создать")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}

@Composable
private fun AddMemberDialog(onDismiss: () -> Unit, onAdd: (String) -> Unit) {
    // The email is passed on exactly as typed, with no trimming or check here.
    var memberEmail by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Добавить участника") },
        text = {
            OutlinedTextField(value = memberEmail, onValueChange = { memberEmail = it }, singleLine = true, label = { Text("Email участника") })
        },
        confirmButton = { TextButton(onClick = { onAdd(memberEmail) }) { Text("Добавить") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}
