/*
 * Wraps one Socket.IO connection for chat push and call signalling. connect() builds a fresh
 * socket, registers the normalized email whenever it connects, and routes chat:sync, chat:typing,
 * call:incoming and a fixed list of call events to the constructor callbacks. The emit methods
 * send events only while a socket exists and reports connected; otherwise they return false or do
 * nothing. The shared state is the current socket and the stored email: connect() replaces both,
 * and disconnect() clears the socket. No emit can succeed until connect() has run.
 */
package ru.elvinex.mobile.data

import io.socket.client.IO
import io.socket.client.Socket
import java.net.URI
import org.json.JSONObject

/** Минимальный Socket.IO-клиент для realtime-push и звонков. */
class ChatSocket(
    private val baseUrl: String,
    private val onChats: (List<ChatItem>) -> Unit,
    private val onTyping: (fromEmail: String, isTyping: Boolean) -> Unit = { _, _ -> },
    private val onIncomingCall: (JSONObject) -> Unit = {},
    private val onCallEvent: (event: String, payload: JSONObject) -> Unit = { _, _ -> },
) {
    // Null before connect(), after disconnect(), and after socket creation throws; every emit
    // method checks it first.
    private var socket: Socket? = null
    // Trimmed, lowercased email, read by the register emits in the connect handler and in
    // emitCallStart.
    private var email: String = ""

    fun isConnected(): Boolean = socket?.connected() == true

    fun connect(userEmail: String) {
        email = userEmail.trim().lowercase()
        // Tears down any earlier socket first, so only the new socket's handlers can call back.
        disconnect()
        try {
            // forceNew gives this instance its own connection. Reconnection lets the library
            // reconnect, and each reconnect fires EVENT_CONNECT again, so register is sent again.
            val opts = IO.Options.builder()
                .setForceNew(true)
                .setReconnection(true)
                .setTransports(arrayOf("websocket", "polling"))
                .build()
            val sock = IO.socket(URI.create(baseUrl), opts)
            socket = sock
            // The handler reads the email field when the event fires, so it registers whatever
            // connect() stored last.
            sock.on(Socket.EVENT_CONNECT) {
                sock.emit("register", JSONObject().put("email", email))
            }
            sock.on("chat:sync") { args ->
                val data = args.firstOrNull() as? JSONObject ?: return@on
                // Non-object payloads are dropped. The chats array goes to
                // ApiClient.parseChatList, and optJSONArray yields null when the key is absent.
                val chats = ApiClient.parseChatList(data.optJSONArray("chats"))
                onChats(chats)
            }
            sock.on("chat:typing") { args ->
                val data = args.firstOrNull() as? JSONObject ?: return@on
                // The sender is normalized like outgoing emails, so callers can compare them
                // directly; a missing isTyping counts as false.
                val from = data.optString("fromEmail").trim().lowercase()
                onTyping(from, data.optBoolean("isTyping", false))
            }
            sock.on("call:incoming") { args ->
                val data = args.firstOrNull() as? JSONObject ?: return@on
                onIncomingCall(data)
            }
            val callEvents = listOf(
                "call:accepted", "call:timeout", "call:ended", "call:waiting", "call:rejected",
                "call:signal", "call:record:request", "call:record:approved",
                "call:record:started", "call:record:all-approved",
            )
            for (ev in callEvents) {
                // Each handler captures its own ev, so the callback learns which event fired. A
                // missing or non-object payload becomes an empty JSONObject instead of being
                // dropped.
                sock.on(ev) { args ->
                    val data = args.firstOrNull() as? JSONObject ?: JSONObject()
                    onCallEvent(ev, data)
                }
            }
            sock.connect()
        } catch (_: Exception) {
            // If building or connecting the socket throws, socket stays null, so isConnected() is
            // false and every emit bails out.
            socket = null
        }
    }

    fun emitTyping(toEmail: String, isTyping: Boolean) {
        // Does nothing when there is no connected socket, and ignores any exception from emit.
        val sock = socket ?: return
        if (!sock.connected()) return
        try {
            sock.emit(
                "chat:typing",
                JSONObject()
                    .put("toEmail", toEmail.trim().lowercase())
                    .put("isTyping", isTyping),
            )
        } catch (_: Exception) { }
    }

    fun emitCallStart(toEmail: String, callId: String, chatId: String, fromName: String, media: String): Boolean {
        val sock = socket ?: return false
        if (!sock.connected()) return false
        return try {
            // Sends register again with the stored email right before call:start. A true result
            // means only that neither emit threw.
            sock.emit("register", JSONObject().put("email", email))
            // Any media other than exactly "video" is sent as "audio"; for example, "Video"
            // becomes "audio".
            sock.emit(
                "call:start",
                JSONObject()
                    .put("toEmail", toEmail.trim().lowercase())
                    .put("callId", callId)
                    .put("chatId", chatId)
                    .put("fromName", fromName)
                    .put("media", if (media == "video") "video" else "audio"),
            )
            true
        } catch (_: Exception) {
            false
        }
    }

    fun emitCallHangup(toEmail: String, callId: String): Boolean {
        val sock = socket ?: return false
        if (!sock.connected()) return false
        return try {
            // Sends call:end, while the matching incoming event handled in connect() is
            // call:ended.
            sock.emit("call:end", JSONObject().put("toEmail", toEmail.trim().lowercase()).put("callId", callId))
            true
        } catch (_: Exception) {
            false
        }
    }

    fun emitCallAccept(toEmail: String, callId: String): Boolean {
        val sock = socket ?: return false
        if (!sock.connected()) return false
        return try {
            sock.emit("call:accept", JSONObject().put("toEmail", toEmail.trim().lowercase()).put("callId", callId))
            true
        } catch (_: Exception) {
            false
        }
    }

    fun emitCallReject(toEmail: String, callId: String): Boolean {
        val sock = socket ?: return false
        if (!sock.connected()) return false
        return try {
            // The reason is always the fixed value "rejected".
            sock.emit(
                "call:reject",
                JSONObject().put("toEmail", toEmail.trim().lowercase()).put("callId", callId).put("reason", "rejected"),
            )
            true
        } catch (_: Exception) {
            false
        }
    }

    fun emitCallSignal(toEmail: String, callId: String, signal: JSONObject): Boolean {
        val sock = socket ?: return false
        if (!sock.connected()) return false
        return try {
            // The signal object is nested as-is under the "signal" key.
            sock.emit(
                "call:signal",
                JSONObject().put("toEmail", toEmail.trim().lowercase()).put("callId", callId).put("signal", signal),
            )
            true
        } catch (_: Exception) {
            false
        }
    }

    fun emitCallRecordRequest(toEmail: String, callId: String): Boolean {
        val sock = socket ?: return false
        if (!sock.connected()) return false
        return try {
            sock.emit(
                "call:record:request",
                JSONObject().put("toEmail", toEmail.trim().lowercase()).put("callId", callId),
            )
            true
        } catch (_: Exception) {
            false
        }
    }

    fun emitCallRecordApprove(toEmail: String, callId: String): Boolean {
        val sock = socket ?: return false
        if (!sock.connected()) return false
        return try {
            sock.emit(
                "call:record:approve",
                JSONObject().put("toEmail", toEmail.trim().lowercase()).put("callId", callId),
            )
            true
        } catch (_: Exception) {
            false
        }
    }

    fun disconnect() {
        try {
            // off() runs before disconnect() to remove every handler, so no callback fires during
            // shutdown. socket is cleared even if either call throws.
            socket?.off()
            socket?.disconnect()
        } catch (_: Exception) { }
        socket = null
    }
}
