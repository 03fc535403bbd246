/*
 * Shows the native chat list and the open chat, with the open chat beside the list on tablets and
 * in place of it on phones. Most of the screen state is held in remembered holders that both panes
 * and the dialogs read and write. One ChatController, built per user email, feeds the chat list
 * through its callbacks, and its call events go to the same call state that NativeCallLayer draws.
 * In any transport mode other than SERVER, a NearbyMeshController is started alongside it and kept
 * in a one-slot reference, which the controller reads to try a mesh send. Side effects handle
 * typing expiry, hint expiry, the new-message tone and reporting whether a chat is open.
 */
package ru.elvinex.mobile.ui.chat

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.elvinex.mobile.R
import ru.elvinex.mobile.audio.AbsolutTonePlayer
import ru.elvinex.mobile.call.CallAudioRecorder
import ru.elvinex.mobile.call.NativeWebRtcCall
import ru.elvinex.mobile.data.ApiClient
import ru.elvinex.mobile.data.AppSettingsStore
import ru.elvinex.mobile.data.ChatCacheStore
import ru.elvinex.mobile.data.ChatController
import ru.elvinex.mobile.data.ChatItem
import ru.elvinex.mobile.data.ChatMessage
import ru.elvinex.mobile.data.NodeIdentityStore
import ru.elvinex.mobile.data.OutboxStore
import ru.elvinex.mobile.data.TransportMode
import ru.elvinex.mobile.data.UserSession
import ru.elvinex.mobile.mesh.NearbyMeshController
import ru.elvinex.mobile.mesh.PeerQr
import ru.elvinex.mobile.ui.incomingCallPayloadSaver
import ru.elvinex.mobile.ui.theme.absolutMuted
import ru.elvinex.mobile.ui.theme.absolutPalette
import ru.elvinex.mobile.ui.theme.absolutTitle

/**
 * Colour for error text, used in the notices block and in the new-chat dialog.
 */
private val ErrorColor = Color(0xFFB24747)
/**
 * Each entry becomes one reaction button, in this order, in the message action dialog.
 */
private val ReactionChoices = listOf("👍", "❤️", "😂", "😮", "😢", "🔥", "")

/**
 * Native chats: the chat list and the open chat (side by side on tablets), with the chat
 * controller, its outbox and cache, and, in any transport mode but the server, the mesh of nearby
 * phones.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NativeChatsScreen(
    user: UserSession,
    api: ApiClient,
    onTransportChat: (ChatItem) -> Unit = {},
    onOpenLongMessageFile: (ChatMessage) -> Unit = {},
    onChatJsonEvent: (JSONObject) -> Unit = IgnoreChatJsonEvent,
    initialOpenChatId: String? = null,
    initialInviteNick: String? = null,
    embedded: Boolean = false,
    isTabletUi: Boolean = false,
    transportMode: TransportMode = TransportMode.SERVER,
    onChatRailCollapsedChange: (Boolean) -> Unit = BooleanNoOp,
    onImmersiveChatChanged: (Boolean) -> Unit = BooleanNoOp,
    modifier: Modifier = Modifier,
) {
    // Context used for the stores, the mesh, settings, the call recorder and share actions; the
    // stores below are remembered without keys, so each is built once per composition.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val outboxStore = remember { OutboxStore(context) }
    val cacheStore = remember { ChatCacheStore(context) }
    // Keyed on user.email, so a different user gets its own node identity. The nickname is used
    // when it is not blank, and otherwise the display name.
    val identity = remember(user.email) {
        NodeIdentityStore(context).getOrCreate(user.nickname.ifBlank { user.name })
    }

    // The chat list as last reported by the controller's onState. Each recomposition derives both
    // activeChat and the filtered list from it.
    val chats = remember { mutableStateOf(emptyList<ChatItem>()) }
    // Starts as true, and both onState and onError set it to false. While it is true and the list
    // is empty, the list pane shows a progress bar.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    // Short confirmation text. The effect below clears it after 3 seconds.
    val actionHint = remember { mutableStateOf<String?>(null) }
    val query = remember { mutableStateOf("") }
    // Keyed on initialOpenChatId, so a new initial id from the caller replaces the user's current
    // selection.
    val openChatId = remember(initialOpenChatId) { mutableStateOf(initialOpenChatId) }
    val showNewChat = remember { mutableStateOf(false) }
    val nickname = remember { mutableStateOf("") }
    val peerInfoChat = remember { mutableStateOf<ChatItem?>(null) }
    val showMenu = remember { mutableStateOf(false) }
    val showListMenu = remember { mutableStateOf(false) }
    val showMyQr = remember { mutableStateOf(false) }
    val showShareApk = remember { mutableStateOf(false) }
    val selectMode = remember { mutableStateOf(false) }
    val selectedIds = remember { mutableStateOf(emptySet<String>()) }
    val showForward = remember { mutableStateOf(false) }
    val forwardBusy = remember { mutableStateOf(false) }
    val messageAction = remember { mutableStateOf<ChatMessage?>(null) }
    val mediaViewer = remember { mutableStateOf<ChatMessage?>(null) }
    val sending = remember { mutableStateOf(false) }
    // Upload progress from 0 to 1; a negative value means no upload is running, which hides the
    // progress bar.
    val uploadProgress = remember { mutableFloatStateOf(-1f) }
    val typingPeer = remember { mutableStateOf<String?>(null) }
    // Time of the last typing start. Each change restarts the 4-second clear effect.
    val typingAt = remember { mutableLongStateOf(0L) }
    // A one-slot array rather than state, so the tryMeshSend lambda, which is built once with the
    // controller, reads whichever mesh is current. While the slot is null, tryMeshSend yields
    // false because `null == true` is false.
    val meshRef = remember { arrayOfNulls<NearbyMeshController>(1) }
    val meshPeers = remember { mutableStateOf(emptySet<String>()) }
    val meshStatus = remember { mutableStateOf("") }
    // Current call screen state, if any. Incoming-call and call-event callbacks write it, and
    // NativeCallLayer reads it.
    val nativeCall = remember { mutableStateOf<NativeCallUi?>(null) }
    val recordRequestPending = remember { mutableStateOf(false) }
    val micMutedByRecordConsent = remember { mutableStateOf(false) }
    // A one-slot reference to the active WebRTC call, shared between the controller's call-event
    // handler and NativeCallLayer.
    val webRtcRef = remember { arrayOfNulls<NativeWebRtcCall>(1) }
    val callRecorder = remember { CallAudioRecorder(context) }

    // Rebuilt when user.email changes. `self` is lateinit because onCallEvent has to pass the
    // controller to onNativeCallEvent, and the controller does not exist until its constructor
    // returns. `.also` fills `self` straight after construction, so onCallEvent must not run
    // before that point.
    val controller = remember(user.email) {
        lateinit var self: ChatController
        ChatController(
            api = api,
            scope = scope,
            email = user.email,
            outbox = outboxStore,
            cache = cacheStore,
            onState = { list ->
                chats.value = list
                loading.value = false
            },
            onError = { message ->
                error.value = message
                loading.value = false
            },
            onTypingPeer = { peer ->
                typingPeer.value = peer
                typingAt.longValue = System.currentTimeMillis()
            },
            onIncomingCall = { payload ->
                incomingCallPayloadSaver(payload)
                showIncomingNativeCall(payload, context, user, nativeCall)
            },
            onCallEvent = { event, payload ->
                onNativeCallEvent(
                    event, payload, callRecorder, webRtcRef, context, nativeCall, recordRequestPending,
                    micMutedByRecordConsent, scope, self, api, user, actionHint,
                )
            },
            tryMeshSend = { peerEmail, nick, item -> meshRef[0]?.sendChatText(peerEmail, nick, item) == true },
        ).also { self = it }
    }
    // Rebuilt with the controller and used by bubbles, the list, peer info and the media viewer to
    // turn a message fileUrl into a displayable URL.
    val mediaResolver = remember(controller) { MediaUrlResolver(controller) }
    // Null when no chat id is selected or the id is no longer in the list, for example after a
    // delete. In either case the detail pane gives way to the list or the empty placeholder.
    val activeChat = chats.value.firstOrNull { it.id == openChatId.value }
    val filtered = remember(chats.value, query.value) {
        // Same match as the forward dialog: title, nickname or email, with a leading "@" ignored.
        val needle = query.value.trim().removePrefix("@").lowercase()
        chats.value.filter { chat ->
            needle.isBlank() || chat.title.lowercase().contains(needle) ||
                chat.peerEmail.lowercase().contains(needle) || chat.nickname.lowercase().contains(needle)
        }
    }

    // Starts the controller when it enters composition or is rebuilt for a new user, and hands the
    // same instance to the disposable that runs when it leaves.
    DisposableEffect(controller) {
        controller.start()
        ChatStopDisposable(controller)
    }

    // A nickname handed over by a scanned QR or a link opens (or creates) that chat.
    LaunchedEffect(controller, initialInviteNick) {
        // A null or blank nickname does nothing. The effect reruns when the controller or the
        // invite nickname changes.
        val nick = initialInviteNick?.trim().orEmpty()
        if (nick.isNotBlank()) NativeChatsCreateByNickname(controller, nick, showNewChat, openChatId, error).invoke()
    }

    // The permission launcher is registered during composition so that the mesh can ask for
    // permissions later through `requestPermissions`.
    val meshPermissions = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
        MeshPermissionResultHandler,
    )
    DisposableEffect(transportMode, controller) {
        // In SERVER mode no mesh is created, and the empty disposable leaves nothing to stop.
        if (transportMode == TransportMode.SERVER) return@DisposableEffect EmptyDisposable()
        // A fresh mesh is built each time the transport mode or the controller changes. The mesh
        // nickname drops a leading "@", so "@bob" becomes "bob", and falls back to the display
        // name when blank.
        val mesh = NearbyMeshController(
            context = context,
            nodeId = identity.nodeId,
            nick = user.nickname.removePrefix("@").ifBlank { user.name },
            onPeers = MeshPeersUpdater(meshPeers),
            onStatus = MeshStatusUpdater(meshStatus),
            onMessage = MeshChatHandler(scope, controller, outboxStore, user),
            requestPermissions = { meshPermissions.launch(it) },
        )
        // Published to meshRef before start(), so tryMeshSend can use this mesh from the moment it
        // starts. MeshStopDisposable receives both the mesh and the reference.
        meshRef[0] = mesh
        mesh.start()
        MeshStopDisposable(mesh, meshRef)
    }

    // The newest incoming message across all chats; a newer one than last seen plays the message
    // tone, unless sounds are off.
    val newestIncoming = remember(chats.value) {
        // Keeps only incoming messages across all chats and takes the pair whose message has the
        // largest `at`. The result is null when there are none.
        chats.value.asSequence().flatMap(NewestInMessages).filter(NewestInIncoming).maxByOrNull { it.second.at }
    }
    val lastToneId = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(newestIncoming?.second?.id) {
        // With no incoming message at all, nothing is recorded or played.
        val id = newestIncoming?.second?.id ?: return@LaunchedEffect
        val previous = lastToneId.value
        lastToneId.value = id
        // The first id seen after the screen opens is only recorded. For example, existing message
        // A sets the baseline silently, and a later message B plays the tone.
        if (previous == null) return@LaunchedEffect
        // Sound settings are read fresh for each new message, so a change to silent mode takes
        // effect without rebuilding the screen.
        val sound = AppSettingsStore(context).sound(user.email)
        if (!sound.silent) AbsolutTonePlayer.previewMessage(sound.messageTone)
    }

    // Only typing starts arrive, so "typing" clears itself a few seconds after the last one.
    LaunchedEffect(typingAt.longValue) {
        // A newer typing start changes the key and cancels this delay, so the clear happens 4
        // seconds after the last start.
        delay(4_000)
        typingPeer.value = null
    }
    LaunchedEffect(actionHint.value) {
        // Setting a different hint restarts the 3-second timer. Setting an equal string leaves the
        // key unchanged and does not restart it.
        if (actionHint.value != null) {
            delay(3_000)
            actionHint.value = null
        }
    }

    val chatOpen = activeChat != null
    // Runs whenever a chat opens or closes. The rail callback gets the new value each time, and
    // immersive mode is turned on for an open chat, with ImmersiveChatDisposable receiving the
    // callback for when the chat closes.
    DisposableEffect(chatOpen) {
        onChatRailCollapsedChange(chatOpen)
        if (chatOpen) {
            onImmersiveChatChanged(true)
            ImmersiveChatDisposable(onImmersiveChatChanged)
        } else {
            EmptyDisposable()
        }
    }
    // Back is intercepted only while a chat is open. With the list showing, it falls through to
    // outer handlers.
    BackHandler(enabled = chatOpen, onBack = DismissDetailSelection(selectMode, selectedIds, openChatId))

    // A scanned peer QR opens (or creates) the chat with that nickname.
    val scanLauncher = rememberPeerQrScanLauncher { peer ->
        val nick = peer?.bestNickname.orEmpty()
        if (nick.isBlank()) {
            error.value = "QR не распознан"
        } else {
            showMyQr.value = false
            scope.launch { NativeChatsCreateByNickname(controller, nick, showNewChat, openChatId, error).invoke() }
        }
    }

    // The upload goes to the chat that is open when the picker returns.
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val chat = chats.value.firstOrNull { it.id == openChatId.value }
        if (uri != null && chat != null) {
            scope.launch { PickedFileUpload(controller, chat, sending, uploadProgress, context, uri, error).upload() }
        }
    }

    // Shared by both panes. Tapping the error text dismisses it, while the hint text only expires
    // through its timer.
    @Composable
    fun Notices(modifier: Modifier) {
        Column(modifier.padding(horizontal = 12.dp)) {
            error.value?.let {
                Text(it, color = ErrorColor, fontSize = 13.sp, modifier = Modifier.clickable { error.value = null })
            }
            actionHint.value?.let { Text(it, color = absolutMuted, fontSize = 13.sp) }
        }
    }

    // A local composable, so it reads and writes the screen's state holders directly rather than
    // through parameters.
    @Composable
    fun ListPane(paneModifier: Modifier) {
        Column(paneModifier) {
            TopAppBar(
                title = { Text(stringResource(R.string.chat_list_title), color = absolutTitle, fontWeight = FontWeight.SemiBold) },
                actions = {
                    ChatListTopBarActions(
                        onNewChat = ShowNewChatOpener(showNewChat),
                        onRefresh = RefreshChats(scope, controller, loading),
                    )(this)
                    Box {
                        // The overflow menu. Each item closes the menu before it acts.
                        TextButton(onClick = { showListMenu.value = true }) { Text("⋯", color = absolutTitle) }
                        DropdownMenu(expanded = showListMenu.value, onDismissRequest = { showListMenu.value = false }) {
                            DropdownMenuItem(
                                text = { Text("Мой QR-код") },
                                onClick = {
                                    showListMenu.value = false
                                    showMyQr.value = true
                                },
                            )
                            DropdownMenuItem(
                                text = { Text("Поделиться ID") },
                                onClick = {
                                    showListMenu.value = false
                                    ShareInviteAction(context, user, identity.nodeId)()
                                },
                            )
                            DropdownMenuItem(
                                text = { Text("Поделиться приложением") },
                                onClick = {
                                    showListMenu.value = false
                                    showShareApk.value = true
                                },
                            )
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            )
            OutlinedTextField(
                value = query.value,
                onValueChange = ChatListQueryUpdate(query),
                placeholder = { Text("Поиск") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
            )
            // Mesh status line in non-server modes. The label, status and peer list are joined
            // with " · " after blank parts are dropped, as in "Рядом (label) · status · @a, @b".
            if (transportMode != TransportMode.SERVER) {
                Text(
                    listOf("Рядом (${transportMode.label})", meshStatus.value, meshPeers.value.joinToString { "@$it" })
                        .filter { it.isNotBlank() }.joinToString(" · "),
                    color = absolutMuted,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                )
            }
            Notices(Modifier)
            // The bar shows only on the first load; a refresh over an existing list shows no bar
            // here.
            if (loading.value && chats.value.isEmpty()) {
                LinearProgressIndicator(Modifier.fillMaxWidth().padding(12.dp), color = absolutTitle)
            }
            // weight(1f) gives the list whatever height is left under the header, search field and
            // notices.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                content = ChatListContent(
                    filtered = filtered,
                    mediaResolver = mediaResolver,
                    selectedChatId = openChatId.value,
                    onOpenChat = OpenChatSelected(openChatId),
                    onCallChat = StartOutgoingCall(context, controller, user, onImmersiveChatChanged, nativeCall),
                    onVideoCallChat = StartOutgoingVideoCall(context, controller, user, onImmersiveChatChanged, nativeCall),
                    onOpenPeerInfo = PeerInfoOpener(peerInfoChat),
                    onToggleBlock = BlockChatClick(scope, controller, error),
                    onToggleHideOnline = HideMyOnlineClick(scope, controller, error),
                    onDeleteChat = DeleteChatClick(scope, controller, openChatId, error),
                ),
            )
        }
    }

    // Receives a chat that is present in the current list. Its `remember` calls are keyed per chat
    // where needed.
    @Composable
    fun DetailPane(chat: ChatItem, paneModifier: Modifier) {
        val messages = chat.messages
        val listState = rememberLazyListState()
        // Keyed on chat.id, so switching chats starts with an empty draft.
        var draft by remember(chat.id) { mutableStateOf("") }
        val typing = TypingChanged(controller, chat)
        val sendText = SendTextAction(scope, controller, chat, sending, error)
        // A blank draft is ignored. Otherwise the text is sent, the draft is cleared and a
        // stop-typing signal goes to the peer, in that order.
        fun submit() {
            if (draft.isBlank()) return
            sendText(draft)
            draft = ""
            typing(false)
        }
        // Reruns on opening a chat and whenever its last message id changes, so newly arrived
        // messages go through OpenChatOnDetail while the chat is open.
        LaunchedEffect(chat.id, messages.lastOrNull()?.id) {
            OpenChatOnDetail(controller, chat)()
        }
        // Jumps to the last message on opening and whenever the message count changes. An empty
        // chat is skipped because lastIndex would be -1.
        LaunchedEffect(chat.id, messages.size) {
            if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex)
        }
        // The typing notice applies only when the typing peer's email matches this chat's peer,
        // compared without regard to case.
        val peerTyping = typingPeer.value?.equals(chat.peerEmail, ignoreCase = true) == true
        Column(paneModifier.background(absolutPalette().chatDetailBrush)) {
            TopAppBar(
                title = {
                    Column {
                        Text(chat.title, color = absolutTitle, fontWeight = FontWeight.SemiBold, maxLines = 1)
                        Text(
                            when {
                                peerTyping -> "печатает…"
                                chat.peerOnline -> "в сети"
                                else -> "@${chat.nickname.removePrefix("@")}"
                            },
                            color = absolutMuted,
                            fontSize = 12.sp,
                        )
                    }
                },
                navigationIcon = {
                    IconButton(onClick = DismissDetailSelection(selectMode, selectedIds, openChatId)) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = absolutTitle)
                    }
                },
                actions = {
                    ChatDetailPaneTopBarActions(
                        selectMode = selectMode.value,
                        selectedIds = selectedIds.value,
                        chat = chat,
                        callOnlineColor = Color(0xFF2E9E5B),
                        callOfflineColor = absolutMuted,
                        onCall = StartChatAudioCall(chat, context, controller, user, onImmersiveChatChanged, nativeCall),
                        onVideoCall = StartChatVideoCall(chat, context, controller, user, onImmersiveChatChanged, nativeCall),
                        onForwardSelected = ShowForwardIfSelected(selectedIds, showForward),
                        onExitSelectMode = ClearSelection(selectMode, selectedIds),
                        onToggleHideOnline = ToggleHideMyOnlineAction(scope, controller, chat, error),
                        onOpenPeerInfo = ShowPeerInfo(chat, peerInfoChat),
                        onToggleBlock = ToggleBlockedIncomingAction(scope, controller, chat, error),
                        onDeleteChat = DeleteChatAction(scope, controller, chat, openChatId, error),
                        context = context,
                        showMenu = showMenu,
                    )
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            )
            Notices(Modifier)
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Items are keyed and typed per message, so list positions follow message identity
                // across updates.
                items(
                    count = messages.size,
                    key = chatDetailPaneItemKey(ChatDetailPaneMessageKey, messages),
                    contentType = chatDetailPaneContentType(ChatDetailPaneNoContentType, messages),
                ) { index ->
                    val msg = messages[index]
                    // In select mode the bubble is highlighted only if its id is selected. onClick
                    // toggles the selection in select mode and otherwise opens the message's file.
                    MessageBubble(
                        msg = msg,
                        mediaUrl = mediaResolver(msg.fileUrl),
                        selected = selectMode.value && msg.id in selectedIds.value,
                        onClick = onChatDetailPaneClickAction(
                            selectMode.value,
                            ToggleMessageSelection(selectedIds),
                            msg,
                            OpenMessageFile(controller, mediaViewer, context),
                        ),
                        onLongClick = onChatDetailPaneLongPressAction(MessageActionHandler(messageAction), msg),
                    )
                }
            }
            // The retry button appears while any message has status "pending", and it re-sends
            // through ChatItemSendAction for the whole chat.
            if (messages.any { it.status == "pending" }) {
                TextButton(onClick = { ChatItemSendAction(scope, controller, error)(chat) }) {
                    Text("Отправить ещё раз", color = absolutTitle)
                }
            }
            // Shown only while an upload has set a non-negative progress value.
            if (uploadProgress.floatValue >= 0f) {
                LinearProgressIndicator(
                    progress = { uploadProgress.floatValue },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                    color = absolutTitle,
                )
            }
            Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The file button is disabled while a send is running.
                TextButton(onClick = PickFileAction(pickFile), enabled = !sending.value) { Text("📎") }
                OutlinedTextField(
                    value = draft,
                    onValueChange = {
                        draft = it
                        typing(it.isNotBlank())
                    },
                    placeholder = { Text("Сообщение") },
                    maxLines = 4,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = { submit() }),
                    modifier = Modifier.weight(1f),
                )
                // Disabled while sending or when the draft is blank. Submit repeats the blank
                // check, since it is also reached from the keyboard Send action.
                TextButton(onClick = { submit() }, enabled = !sending.value && draft.isNotBlank()) {
                    Text("Отправить", color = absolutTitle)
                }
            }
        }
    }

    // When embedded, no background is drawn, so the host's background shows through.
    Box(
        modifier
            .fillMaxSize()
            .then(if (embedded) Modifier else Modifier.background(absolutPalette().contentBrush)),
    ) {
        // On tablets both panes show together, with a placeholder while no chat is selected. On
        // phones the open chat replaces the list.
        if (isTabletUi) {
            Row(Modifier.fillMaxSize()) {
                ListPane(Modifier.width(dimensionResource(R.dimen.chat_list_width)).fillMaxHeight())
                Spacer(Modifier.width(dimensionResource(R.dimen.pane_gap)))
                if (activeChat != null) {
                    DetailPane(activeChat, Modifier.weight(1f).fillMaxHeight())
                } else {
                    Box(Modifier.weight(1f).fillMaxHeight().padding(24.dp)) {
                        Text(stringResource(R.string.chat_detail_empty), color = absolutMuted)
                    }
                }
            }
        } else if (activeChat != null) {
            DetailPane(activeChat, Modifier.fillMaxSize())
        } else {
            ListPane(Modifier.fillMaxSize())
        }
    }

    if (showNewChat.value) {
        // Chat creation runs in a coroutine, with the dialog flag, the selected chat id and the
        // error holder passed to NativeChatsCreateByNickname.
        val onCreate: (String) -> Unit = { text ->
            // Pasted invite text ("@nick" and a node id, or a peer link) gives its nickname.
            val nick = PeerQr.extractNickname(text)
            scope.launch { NativeChatsCreateByNickname(controller, nick, showNewChat, openChatId, error).invoke() }
        }
        AlertDialog(
            onDismissRequest = { showNewChat.value = false },
            title = { Text("Новый чат", color = absolutTitle, fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = nickname.value,
                        onValueChange = NicknameChangeAction(nickname),
                        placeholder = { Text("@ник или приглашение") },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Errors also appear inside the dialog, because the dialog covers the notices
                    // area.
                    error.value?.let { Text(it, color = ErrorColor, fontSize = 12.sp) }
                }
            },
            confirmButton = { TextButton(onClick = NicknameSubmitAction(onCreate, nickname)) { Text("Создать") } },
            dismissButton = { TextButton(onClick = { showNewChat.value = false }) { Text("Отмена") } },
        )
    }

    // Read into a local value so the checks below smart-cast. The dialog also needs an open chat,
    // because every action is aimed at activeChat.
    val actionMsg = messageAction.value
    if (actionMsg != null && activeChat != null) {
        AlertDialog(
            onDismissRequest = { ClearMessageAction(messageAction)() },
            title = { Text(actionMsg.previewText, maxLines = 2, color = absolutTitle, fontSize = 15.sp) },
            text = {
                Column {
                    Row {
                        for (emoji in ReactionChoices) {
                            TextButton(onClick = { ReactMessageAction(actionMsg, scope, messageAction, controller, activeChat, emoji, error)() }) {
                                EmojiLabel(emoji)
                            }
                        }
                    }
                    // The action list depends on the message. "Delete for everyone" is offered
                    // only for outgoing (`dir == "out"`) messages. A message with a timer
                    // (`expireAt > 0`) offers cancelling it, and one without a timer offers
                    // deletion after an hour.
                    val items = buildList<Pair<String, () -> Unit>> {
                        add("В избранное" to { FavoriteMessageAction(actionMsg, scope, messageAction, controller, activeChat, actionHint, error)() })
                        add("Переслать" to { SelectMessageAction(actionMsg, messageAction, selectMode, selectedIds, showForward)() })
                        add("Выбрать" to { SelectOnlyMessageAction(actionMsg, messageAction, selectMode, selectedIds)() })
                        if (actionMsg.dir == "out") {
                            add("Удалить у всех" to DeleteMessageAction(actionMsg, scope, messageAction, controller, activeChat, error))
                        }
                        add("Удалить у меня" to DeleteMessageForMeAction(actionMsg, scope, messageAction, controller, activeChat, actionHint, error))
                        if (actionMsg.expireAt > 0) {
                            // The dialog closes first, and the timer is cancelled afterwards in a
                            // coroutine.
                            add("Отменить автоудаление" to {
                                messageAction.value = null
                                scope.launch { DeleteTimerCancelAction(controller, activeChat, actionMsg.id, actionHint, error)() }
                            })
                        } else {
                            add("Удалить через 1 ч" to DeleteWithinHourAction(actionMsg, scope, messageAction, controller, activeChat, actionHint, error))
                        }
                    }
                    for ((label, onClick) in items) {
                        TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) { Text(label, color = absolutTitle) }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { ClearMessageAction(messageAction)() }) { Text("Закрыть") } },
        )
    }

    // The dialog is reached through ShowForwardIfSelected or the "Forward" action, and it needs an
    // open chat as the source.
    if (showForward.value && activeChat != null) {
        ForwardMessagesDialog(
            chats = chats.value,
            sourceChatId = activeChat.id,
            selectedCount = selectedIds.value.size,
            busy = forwardBusy.value,
            onDismiss = { showForward.value = false },
            onConfirm = { targetId ->
                scope.launch {
                    // The messages to forward are taken from the open chat at confirm time,
                    // keeping only those whose ids are still selected.
                    ForwardMessagesRequest(
                        user, activeChat, controller, targetId,
                        toForward = activeChat.messages.filter { it.id in selectedIds.value },
                        forwardBusy, showForward, selectMode, selectedIds, actionHint, openChatId, error,
                    )
                }
            },
            onCreateByNickname = { nick, thenForward ->
                scope.launch { CreateByNicknameRequest(controller, nick, thenForward, forwardBusy, error) }
            },
        )
    }

    // Shown while a chat is set for peer info. Toggling hide-online there updates that chat
    // through the controller.
    peerInfoChat.value?.let { chat ->
        ChatPeerInfoDialog(
            chat = chat,
            api = api,
            mediaResolver = mediaResolver,
            onDismiss = { peerInfoChat.value = null },
            onToggleHideOnline = { hide -> scope.launch { HideMyOnlineUpdate(controller, chat, hide, error).run() } },
        )
    }

    // The QR dialog can start a peer scan, and the result goes to scanLauncher's callback above.
    if (showMyQr.value) {
        MyPeerQrDialog(
            user = user,
            nodeId = identity.nodeId,
            onDismiss = { showMyQr.value = false },
            onScanRequest = { scanLauncher.launch(peerScanOptions()) },
        )
    }
    if (showShareApk.value) {
        ShareApkDialog(identity = identity, onDismiss = { showShareApk.value = false })
    }

    // Shows the chosen message's media full screen, resolving its URL the same way the bubbles do.
    mediaViewer.value?.let { msg ->
        ChatMediaViewer(msg = msg, url = mediaResolver(msg.fileUrl), onDismiss = { mediaViewer.value = null })
    }

    // Gets the same recorder, WebRTC reference, call state and consent flags that the controller's
    // call callbacks write.
    NativeCallLayer(
        callRecorder, webRtcRef, context, nativeCall, recordRequestPending, micMutedByRecordConsent,
        scope, controller, api, user, actionHint,
    )
}
