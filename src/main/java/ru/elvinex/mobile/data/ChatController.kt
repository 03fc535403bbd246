/*
 * Holds one account's chats in memory and publishes them to onState, newest updatedAt first, after
 * every change. Chat lists arrive from three places: socket pushes, HTTP refreshes (one full fetch
 * at start, then an incremental one every 12 seconds keyed by lastSyncAt), and the local cache,
 * which is loaded before the first fetch. Outgoing text is enqueued in the outbox, tried over
 * mesh, then posted to the server. Unsynced items are re-posted by flushOutboxToServer on both
 * timers. Each successful mutating call replaces the map with the server's returned list and saves
 * it to the cache.
 */
package ru.elvinex.mobile.data

import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Контроллер чатов: держит карту chatId -> ChatItem, синхронизирует её с сервером,
 * локальным кэшем и очередью исходящих, и отдаёт наружу отсортированный snapshot.
 */
class ChatController(
  private val api: ApiClient,
  private val scope: CoroutineScope,
  private val email: String,
  private val outbox: OutboxStore? = null,
  private val cache: ChatCacheStore? = null,
  private val onState: (List<ChatItem>) -> Unit,
  private val onError: (String) -> Unit = {},
  private val onTypingPeer: (String) -> Unit = {},
  internal val onIncomingCall: (JSONObject) -> Unit = {},
  internal val onCallEvent: (String, JSONObject) -> Unit = { _, _ -> },
  private val tryMeshSend: ((peerEmail: String, nickname: String, item: OutboxItem) -> Boolean)? = null,
) {
  // Keyed by chat id. Its insertion order does not matter to callers, because snapshot re-sorts
  // the values. Socket callbacks switch to Dispatchers.Main before they touch it.
  private val chats = LinkedHashMap<String, ChatItem>()
  // Holds the highest updatedAt of any applied list and only ever grows. Zero means nothing has
  // been synced yet, which makes refresh do a full fetch.
  private val lastSyncAt = AtomicLong(0L)
  private var socket: ChatSocket? = null
  private var pollJob: Job? = null
  private var flushJob: Job? = null
  private var typingClearJob: Job? = null

  fun start() {
    // A repeated start drops the old socket, or it would stay connected and deliver everything twice.
    socket?.disconnect()
    socket = ChatSocket(
      baseUrl = api.socketBaseUrl,
      onChats = { list ->
        scope.launch(Dispatchers.Main) {
          // A socket push is treated as the complete list, so chats missing from it are dropped
          // from the map.
          applyChats(list, fullReplace = true, persist = true)
        }
      },
      onTyping = { peer, typing ->
        scope.launch(Dispatchers.Main) {
          // Only typing=true is forwarded; stop-typing events do not reach onTypingPeer.
          if (typing) onTypingPeer(peer)
        }
      },
      onIncomingCall = { payload ->
        scope.launch(Dispatchers.Main) { onIncomingCall(payload) }
      },
      onCallEvent = { name, payload ->
        scope.launch(Dispatchers.Main) { onCallEvent(name, payload) }
      },
    ).also { it.connect(email) }
    // These steps run in sequence in one coroutine. Cached chats appear first, the full server
    // fetch then replaces them, and one outbox flush follows. This coroutine is not stored, so
    // stop does not cancel it.
    scope.launch {
      loadCachedChats()
      refresh(full = true)
      flushOutboxToServer()
    }
    // Cancelling the previous loop keeps a repeated start from running two poll loops.
    pollJob?.cancel()
    pollJob = scope.launch {
      while (coroutineContext.isActive) {
        // The delay comes before the work, so the first incremental poll runs about 12 s after
        // start.
        delay(12_000)
        refresh(full = false)
        flushOutboxToServer()
      }
    }
    flushJob?.cancel()
    // This separate 8-second loop retries pending outbox items between polls as well.
    flushJob = scope.launch {
      while (coroutineContext.isActive) {
        delay(8_000)
        flushOutboxToServer()
      }
    }
  }

  // The chats map is not cleared here, so snapshot and chatById still return the last known state
  // after stop.
  fun stop() {
    pollJob?.cancel()
    pollJob = null
    flushJob?.cancel()
    flushJob = null
    typingClearJob?.cancel()
    socket?.disconnect()
    socket = null
  }

  // Builds a new list on each call. The sort is stable, so chats with equal updatedAt keep their
  // map order.
  fun snapshot(): List<ChatItem> = chats.values.sortedByDescending { it.updatedAt }

  fun chatById(id: String): ChatItem? = chats[id]

  // Example: with lastSyncAt = 1700 and full = false, since is 1700 and the result is merged into
  // the map. With lastSyncAt = 0, since is null, the request is effectively full, and the map is
  // replaced. Errors surface only on a full refresh while the map is empty, so failed background
  // polls stay silent.
  suspend fun refresh(full: Boolean = false) {
    val since = if (full) null else lastSyncAt.get().takeIf { it > 0 }
    when (val res = withContext(Dispatchers.IO) { api.listChats(email, since) }) {
      is ApiResult.Ok -> applyChats(res.data, fullReplace = full || since == null, persist = true)
      is ApiResult.Err -> if (full && chats.isEmpty()) onError(res.message)
    }
  }

  // Cached items go through applyChats, so their updatedAt values also advance lastSyncAt.
  private suspend fun loadCachedChats() {
    val cached = withContext(Dispatchers.IO) {
      cache?.load(email).orEmpty()
    }
    if (cached.isEmpty()) return
    // persist=false, because writing the cache back to itself would gain nothing.
    applyChats(cached, fullReplace = true, persist = false)
    mergePendingOutboxIntoMemory()
    // The outbox merge does not publish by itself, so the merged state is published here.
    onState(snapshot())
  }

  // Adds a pending bubble for each unsynced outbox item, so queued messages stay visible after a
  // restart. Items whose chat is not in the map are skipped. The result is not saved to the cache.
  private fun mergePendingOutboxIntoMemory() {
    val pending = outbox?.pendingServer(email).orEmpty()
    if (pending.isEmpty()) return
    for (item in pending) {
      val chat = chats[item.chatId] ?: continue
      // An item counts as already shown if a message carries either its local- prefixed id or its
      // raw outbox id. This prevents a second bubble.
      if (chat.messages.any { it.id == "local-${item.id}" || it.id == item.id }) continue
      val optimistic = ChatMessage(
        id = "local-${item.id}",
        dir = "out",
        at = item.createdAt,
        kind = "text",
        text = item.text,
        status = "pending",
      )
      // Raising updatedAt moves the chat up in snapshot, but only if the queued item is newer than
      // the chat.
      chats[item.chatId] = chat.copy(
        updatedAt = maxOf(chat.updatedAt, item.createdAt),
        messages = chat.messages + optimistic,
      )
    }
  }

  suspend fun createByNickname(nickname: String): ApiResult<ChatItem> {
    return when (val res = withContext(Dispatchers.IO) { api.createChat(email, nickname) }) {
      is ApiResult.Ok -> {
        applyChats(res.data.chats, fullReplace = true, persist = true)
        // When the response has no explicit chat, the new chat is matched by nickname or title,
        // ignoring case and a leading @. Example: "@Bob" matches nickname "bob".
        val chat = res.data.chat
          ?: res.data.chats.firstOrNull { item ->
            item.nickname.equals(nickname.removePrefix("@"), ignoreCase = true) ||
              item.title.equals(nickname.removePrefix("@"), ignoreCase = true)
          }
        if (chat != null) ApiResult.Ok(chat)
        else ApiResult.Err("CHAT_NOT_FOUND", "Чат создан, но не найден в ответе")
      }
      is ApiResult.Err -> res
    }
  }

  suspend fun sendText(chatId: String, text: String): ApiResult<Unit> {
    val trimmed = text.trim()
    if (trimmed.isEmpty()) return ApiResult.Err("FILL_FIELDS", "Пустое сообщение")
    // For an unknown chatId, peerEmail and nickname are empty. A blank nickname falls back to the
    // chat title.
    val peerEmail = chats[chatId]?.peerEmail.orEmpty()
    val nickname = chats[chatId]?.nickname?.removePrefix("@").orEmpty()
      .ifBlank { chats[chatId]?.title.orEmpty() }
    // Without an outbox store, the item is only a temporary record with a random UUID, so nothing
    // retries it later.
    val item = outbox?.enqueue(email, chatId, peerEmail, trimmed)
      ?: OutboxItem(
        id = UUID.randomUUID().toString(),
        chatId = chatId,
        peerEmail = peerEmail,
        text = trimmed,
        createdAt = System.currentTimeMillis(),
      )
    // Сначала пробуем mesh, затем всё равно отправляем на сервер.
    val meshOk = try {
      // Any exception from the mesh attempt counts as not delivered.
      tryMeshSend?.invoke(peerEmail, nickname, item) == true
    } catch (e: Exception) {
      false
    }
    if (meshOk) {
      outbox?.markLocalAcked(email, item.id)
    }
    return when (
      val res = withContext(Dispatchers.IO) {
        // item.id is sent as clientMessageId, and flushOutboxToServer re-posts the same item with
        // the same id.
        api.sendText(email, chatId, trimmed, clientMessageId = item.id)
      }
    ) {
      is ApiResult.Ok -> {
        outbox?.markServerSynced(email, item.id)
        applyChats(res.data.chats, fullReplace = true, persist = true)
        ApiResult.Ok(Unit)
      }
      is ApiResult.Err -> {
        when {
          // A message already sent over mesh, or one that hit a network failure (code NETWORK),
          // is shown as a local pending message and reported as success. The
          // outbox item stays unmarked, so flushOutboxToServer retries it later.
          meshOk -> {
            optimisticAppend(chatId, trimmed, item.id)
            ApiResult.Ok(Unit)
          }
          res.code == "NETWORK" -> {
            optimisticAppend(chatId, trimmed, item.id)
            ApiResult.Ok(Unit)
          }
          else -> res
        }
      }
    }
  }

  // Posts queued items in the order the store returns them. The first NETWORK error ends the pass
  // and leaves the remaining items for the next run. Any other error leaves that item pending and
  // moves on to the next one.
  suspend fun flushOutboxToServer() {
    val store = outbox ?: return
    val pending = withContext(Dispatchers.IO) { store.pendingServer(email) }
    for (item in pending) {
      when (
        val res = withContext(Dispatchers.IO) {
          api.sendText(email, item.chatId, item.text, clientMessageId = item.id)
        }
      ) {
        is ApiResult.Ok -> {
          store.markServerSynced(email, item.id)
          applyChats(res.data.chats, fullReplace = true, persist = true)
        }
        is ApiResult.Err -> if (res.code == "NETWORK") return
      }
    }
  }

  // Does nothing for a chat not in the map. The local- prefix matches the check in
  // mergePendingOutboxIntoMemory, so the cached copy is not duplicated on restart. The bubble
  // takes the current time, not the outbox item's createdAt.
  private fun optimisticAppend(chatId: String, text: String, clientId: String) {
    val chat = chats[chatId] ?: return
    val msg = ChatMessage(
      id = "local-$clientId",
      dir = "out",
      at = System.currentTimeMillis(),
      kind = "text",
      text = text,
      status = "pending",
    )
    chats[chatId] = chat.copy(
      updatedAt = System.currentTimeMillis(),
      messages = chat.messages + msg,
    )
    // Saving the cache lets the pending bubble survive until the server list replaces it.
    persistCacheAsync()
    onState(snapshot())
  }

  // The file is uploaded first; a failed upload returns before anything is sent. onProgress is
  // passed straight to the upload.
  suspend fun sendFile(
    chatId: String,
    file: File,
    fileName: String,
    mime: String,
    caption: String = "",
    onProgress: ((Long, Long) -> Unit)? = null,
  ): ApiResult<Unit> {
    return when (val upload = withContext(Dispatchers.IO) { api.uploadFile(email, file, fileName, mime, onProgress) }) {
      is ApiResult.Err -> upload
      is ApiResult.Ok -> {
        val sendResult = withContext(Dispatchers.IO) {
          // This local shadows the parameter, so everything below sees the trimmed caption.
          val caption = caption.trim()
          // The uploaded file, a data: URL or a server path alike, goes into the chat as a file message.
          val sent = api.sendFiles(email, chatId, listOf(upload.data))
          if (sent is ApiResult.Ok && caption.isNotBlank()) {
            // The caption goes as a separate text message, and only after the file message
            // succeeded.
            val captionResult = api.sendText(email, chatId, caption)
            // A failed caption is not reported. The file-send result is returned, with its chat
            // list, so the caption is lost silently.
            if (captionResult is ApiResult.Ok) captionResult else sent
          } else {
            sent
          }
        }
        when (sendResult) {
          is ApiResult.Ok -> {
            applyChats(sendResult.data.chats, fullReplace = true, persist = true)
            ApiResult.Ok(Unit)
          }
          is ApiResult.Err -> sendResult
        }
      }
    }
  }

  suspend fun deleteMessage(chatId: String, messageId: String, forPeer: Boolean, delaySeconds: Int = 0, cancelAutoDelete: Boolean = false): ApiResult<Unit> {
    return when (val res = withContext(Dispatchers.IO) { api.deleteMessage(email, chatId, messageId, forPeer, delaySeconds, cancelAutoDelete) }) {
      is ApiResult.Ok -> {
        applyChats(res.data.chats, fullReplace = true, persist = true)
        ApiResult.Ok(Unit)
      }
      is ApiResult.Err -> res
    }
  }

  suspend fun setHideMyOnline(chatId: String, hide: Boolean): ApiResult<Unit> {
    return when (val res = withContext(Dispatchers.IO) { api.setChatPrivacy(email, chatId, hide) }) {
      is ApiResult.Ok -> {
        applyChats(res.data.chats, fullReplace = true, persist = true)
        ApiResult.Ok(Unit)
      }
      is ApiResult.Err -> res
    }
  }

  suspend fun forwardMessages(
    sourceChatId: String,
    targetChatId: String,
    messages: List<ChatMessage>,
    ownLabel: String,
    peerLabel: String,
  ): ApiResult<Unit> {
    // System messages and those without ids are dropped. Sorting by at makes the target receive
    // them in their original order.
    val ordered = messages
      .filter { it.id.isNotBlank() && !it.system }
      .sortedBy { it.at }
    if (ordered.isEmpty()) return ApiResult.Err("FILL_FIELDS", "Нет сообщений для пересылки")
    // Each message is sent separately. The first failure returns at once, and messages already
    // forwarded stay sent.
    for (msg in ordered) {
      val senderLabel = if (msg.dir == "in") peerLabel else ownLabel
      val prefix = "Вам переслали сообщение от $senderLabel"
      val res = if (msg.kind == "file") {
        val source = withContext(Dispatchers.IO) { resolveForwardFile(sourceChatId, msg) }
          ?: return ApiResult.Err("FORWARD_FILE_UNAVAILABLE", "Файл недоступен для пересылки")
        withContext(Dispatchers.IO) { api.sendFiles(email, targetChatId, listOf(source), prefix) }
      } else {
        val body = msg.text.trim()
        // Example: a body of "hi" becomes the prefix, a newline, then "hi". An empty body sends
        // only the prefix.
        val text = if (body.isBlank()) prefix else "$prefix\n$body"
        withContext(Dispatchers.IO) { api.sendText(email, targetChatId, text) }
      }
      when (res) {
        is ApiResult.Ok -> applyChats(res.data.chats, fullReplace = true, persist = true)
        is ApiResult.Err -> return res
      }
    }
    return ApiResult.Ok(Unit)
  }

  // Only data: URLs and /user-data/ paths can be reused as an upload. Any other file URL triggers
  // a fetch of the full message from the server, and the check runs again on its fields. The
  // caller runs this on Dispatchers.IO, because the fetch is a plain blocking call.
  private fun resolveForwardFile(sourceChatId: String, msg: ChatMessage): UploadedFile? {
    fun transferable(url: String, name: String, mime: String, size: Long): UploadedFile? {
      val value = url.trim()
      return when {
        value.startsWith("data:", ignoreCase = true) -> UploadedFile(name, mime, size, value)
        value.startsWith("/user-data/") -> UploadedFile(name, mime, size, value)
        else -> null
      }
    }

    val direct = transferable(
      msg.fileUrl,
      msg.fileName.ifBlank { "file" },
      msg.fileMime.ifBlank { "application/octet-stream" },
      msg.fileSize,
    )
    if (direct != null) return direct

    return when (val full = api.getChatMessage(email, sourceChatId, msg.id)) {
      is ApiResult.Ok -> transferable(
        full.data.fileUrl,
        full.data.fileName.ifBlank { msg.fileName.ifBlank { "file" } },
        full.data.fileMime.ifBlank { msg.fileMime.ifBlank { "application/octet-stream" } },
        full.data.fileSize.takeIf { it > 0 } ?: msg.fileSize,
      )
      is ApiResult.Err -> null
    }
  }

  suspend fun deleteChat(chatId: String): ApiResult<Unit> {
    return when (val res = withContext(Dispatchers.IO) { api.deleteChat(email, chatId) }) {
      is ApiResult.Ok -> {
        applyChats(res.data.chats, fullReplace = true, persist = true)
        ApiResult.Ok(Unit)
      }
      is ApiResult.Err -> res
    }
  }

  suspend fun setBlocked(chatId: String, blocked: Boolean): ApiResult<Unit> {
    return when (val res = withContext(Dispatchers.IO) { api.blockChat(email, chatId, blocked) }) {
      is ApiResult.Ok -> {
        applyChats(res.data.chats, fullReplace = true, persist = true)
        ApiResult.Ok(Unit)
      }
      is ApiResult.Err -> res
    }
  }

  suspend fun react(chatId: String, messageId: String, reaction: String): ApiResult<Unit> {
    return when (val res = withContext(Dispatchers.IO) { api.reactMessage(email, chatId, messageId, reaction) }) {
      is ApiResult.Ok -> {
        applyChats(res.data.chats, fullReplace = true, persist = true)
        ApiResult.Ok(Unit)
      }
      is ApiResult.Err -> res
    }
  }

  // Returns the server's new starred flag. The chat map is not updated here.
  suspend fun toggleFavorite(chatId: String, messageId: String): ApiResult<Boolean> {
    return when (val res = withContext(Dispatchers.IO) { api.toggleFavorite(email, chatId, messageId) }) {
      is ApiResult.Ok -> ApiResult.Ok(res.data.starred)
      is ApiResult.Err -> res
    }
  }

  fun mediaUrl(path: String): String = api.resolveMediaUrl(path)

  suspend fun openChat(chatId: String) {
    val chat = chats[chatId] ?: return
    // If the chat has no incoming message, nothing is marked and no refresh runs.
    val lastIncoming = chat.messages.lastOrNull { it.dir == "in" } ?: return
    val marker = messageMarker(lastIncoming)
    withContext(Dispatchers.IO) {
      // Received is sent before read, both for the same last-incoming marker.
      api.markReceived(email, chatId, marker)
      api.markRead(email, chatId, marker)
    }
    // A full refresh pulls the updated read state into the map.
    refresh(full = true)
  }

  // Does nothing when start has not been called or after stop.
  fun emitTyping(toEmail: String, isTyping: Boolean) {
    socket?.emitTyping(toEmail, isTyping)
  }

  // Сигналинг звонков идёт через тот же сокет, что и чаты.
  fun emitCallStart(toEmail: String, callId: String, chatId: String, fromName: String, media: String): Boolean =
    socket?.emitCallStart(toEmail, callId, chatId, fromName, media) == true

  // Like the other call emitters, returns false when there is no socket.
  fun emitCallHangup(toEmail: String, callId: String): Boolean =
    socket?.emitCallHangup(toEmail, callId) == true

  fun emitCallAccept(toEmail: String, callId: String): Boolean =
    socket?.emitCallAccept(toEmail, callId) == true

  fun emitCallReject(toEmail: String, callId: String): Boolean =
    socket?.emitCallReject(toEmail, callId) == true

  fun emitCallSignal(toEmail: String, callId: String, signal: JSONObject): Boolean =
    socket?.emitCallSignal(toEmail, callId, signal) == true

  fun emitCallRecordRequest(toEmail: String, callId: String): Boolean =
    socket?.emitCallRecordRequest(toEmail, callId) == true

  fun emitCallRecordApprove(toEmail: String, callId: String): Boolean =
    socket?.emitCallRecordApprove(toEmail, callId) == true

  fun isSocketConnected(): Boolean = socket?.isConnected() == true

  // With fullReplace, chats absent from the list are removed. Otherwise matching ids are
  // overwritten and all other chats are kept.
  private fun applyChats(list: List<ChatItem>, fullReplace: Boolean, persist: Boolean) {
    if (fullReplace) {
      chats.clear()
      list.forEach { chats[it.id] = it }
    } else {
      list.forEach { chats[it.id] = it }
    }
    // Example: items with updatedAt 100 and 250 and lastSyncAt 200 give 250. An empty list gives 0
    // and leaves lastSyncAt as it was.
    val serverLatest = list.maxOfOrNull { it.updatedAt } ?: 0L
    if (serverLatest > lastSyncAt.get()) lastSyncAt.set(serverLatest)
    if (persist) persistCacheAsync()
    onState(snapshot())
  }

  private fun persistCacheAsync() {
    val store = cache ?: return
    // The list is taken before the coroutine is launched, so later map changes do not alter what
    // this save writes.
    val snapshot = snapshot()
    scope.launch(Dispatchers.IO) {
      store.save(email, snapshot)
    }
  }
}
