/*
 * Runs in a coroutine on the given scope. It picks a sender nickname and node id, then takes the
 * first chat whose peer email contains the node id or whose nickname or title matches, or else
 * creates one. It then queues the text for the session's email and has the controller flush and
 * refresh.
 */
package ru.elvinex.mobile.ui.chat

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.data.ChatController
import ru.elvinex.mobile.data.OutboxStore
import ru.elvinex.mobile.data.UserSession

// Puts a chat text received over the mesh into the outbox of the matching (or newly created) chat.
internal class MeshChatHandler(
    private val scope: CoroutineScope,
    private val controller: ChatController,
    private val outboxStore: OutboxStore,
    private val user: UserSession
) : (String, JSONObject) -> Unit {
    override fun invoke(key: String, json: JSONObject) {
        // Any other type value, or a missing type, is ignored before any coroutine starts.
        if (json.optString("type") != "chat_text") return
        scope.launch {
            val nodeId = json.optString("fromNodeId").trim()
            // Example: fromNick "@bob" gives "bob"; a blank fromNick with node id "abcdef123456"
            // gives "abcdef12".
            val nickRaw = json.optString("fromNick").removePrefix("@").ifBlank { nodeId.take(8) }
            if (nickRaw.isBlank() && nodeId.isBlank()) return@launch
            val existing = controller.snapshot().firstOrNull { chat ->
                (nodeId.isNotBlank() && chat.peerEmail.contains(nodeId, ignoreCase = true)) ||
                    chat.nickname.equals(nickRaw, ignoreCase = true) ||
                    chat.title.equals(nickRaw, ignoreCase = true)
            }
            // If creating the chat returns an error, the message is dropped without being queued.
            val chatId = existing?.id ?: run {
                when (val created = controller.createByNickname(nickRaw.ifBlank { "n-${nodeId.take(8)}" })) {
                    is ApiResult.Ok -> created.data.id
                    is ApiResult.Err -> return@launch
                }
            }
            // With no matched peer email, node "abc" gives "node.abc@local"; with no node id the
            // value stays empty.
            val targetEmail = existing?.peerEmail.orEmpty()
                .ifBlank { if (nodeId.isNotBlank()) "node.$nodeId@local" else "" }
            // A missing clientMessageId gets a random UUID as the entry id.
            outboxStore.enqueue(
                email = user.email,
                chatId = chatId,
                peerEmail = targetEmail,
                text = json.optString("text"),
                id = json.optString("clientMessageId").ifBlank { UUID.randomUUID().toString() }
            )
            controller.flushOutboxToServer()
            controller.refresh(full = true)
        }
    }
}
