/*
 * Keeps a queue of outgoing chat messages for each account in private SharedPreferences, stored as
 * one JSON array string under a key built from the email. Each item carries two flags, localAcked
 * and serverSynced. enqueue appends an item, the pending queries filter on one flag, and
 * markServerSynced sets both flags and then drops every fully synced item. Each change reads the
 * whole list, edits it and writes it back while holding one lock.
 */
package ru.elvinex.mobile.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.UUID

class OutboxStore(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("elvinex_outbox", Context.MODE_PRIVATE)
    /**
     * Held only around read-modify-write steps, so two concurrent changes through this instance
     * cannot both start from the same old list; plain reads skip it.
     */
    private val lock = Any()

    /**
     * A caller may pass its own id, and nothing rejects an id already queued. peerEmail is trimmed
     * and lowercased like the storage key, while text is kept exactly as given.
     */
    fun enqueue(email: String, chatId: String, peerEmail: String, text: String, id: String = UUID.randomUUID().toString()): OutboxItem {
        val item = OutboxItem(
            id = id,
            chatId = chatId,
            peerEmail = peerEmail.trim().lowercase(Locale.ROOT),
            text = text,
            createdAt = System.currentTimeMillis(),
        )
        synchronized(lock) {
            val items = readAll(email).toMutableList()
            items.add(item)
            writeAll(email, items)
        }
        return item
    }

    /**
     * Only serverSynced is checked, so an item already acknowledged locally is still returned
     * until the server sync is marked.
     */
    fun pendingServer(email: String): List<OutboxItem> = readAll(email).filter { !it.serverSynced }

    fun pendingLocal(email: String): List<OutboxItem> = readAll(email).filter { !it.localAcked }

    fun markLocalAcked(email: String, id: String) {
        update(email, id) { it.copy(localAcked = true) }
    }

    fun markServerSynced(email: String, id: String) {
        // Setting localAcked here too makes the item match the prune filter, so it leaves the list
        // at once; an item with both flags false is gone after this one call.
        update(email, id) { it.copy(localAcked = true, serverSynced = true) }
        pruneSynced(email)
    }

    fun all(email: String): List<OutboxItem> = readAll(email)

    /**
     * The block runs on every item with a matching id, so duplicates all change; an unknown id
     * rewrites the list unchanged.
     */
    private fun update(email: String, id: String, block: (OutboxItem) -> OutboxItem) {
        synchronized(lock) {
            val items = readAll(email).map { if (it.id == id) block(it) else it }
            writeAll(email, items)
        }
    }

    private fun pruneSynced(email: String) {
        synchronized(lock) {
            // Only items with both flags set are removed; an item that is localAcked but not
            // serverSynced stays.
            val kept = readAll(email).filterNot { it.serverSynced && it.localAcked }
            writeAll(email, kept)
        }
    }

    private fun readAll(email: String): List<OutboxItem> {
        // A missing key gives an empty list. Non-object entries are skipped, missing fields become
        // "", 0 or false, and any parse failure also yields an empty list.
        val raw = prefs.getString(key(email), null) ?: return emptyList()
        return try {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val obj = array.optJSONObject(index) ?: continue
                    add(
                        OutboxItem(
                            id = obj.optString("id"),
                            chatId = obj.optString("chatId"),
                            peerEmail = obj.optString("peerEmail"),
                            text = obj.optString("text"),
                            createdAt = obj.optLong("createdAt"),
                            localAcked = obj.optBoolean("localAcked", false),
                            serverSynced = obj.optBoolean("serverSynced", false),
                        ),
                    )
                }
            }
        } catch (_: Throwable) {
            emptyList()
        }
    }

    private fun writeAll(email: String, items: List<OutboxItem>) {
        val array = JSONArray()
        items.forEach { item ->
            array.put(
                JSONObject()
                    .put("id", item.id)
                    .put("chatId", item.chatId)
                    .put("peerEmail", item.peerEmail)
                    .put("text", item.text)
                    .put("createdAt", item.createdAt)
                    .put("localAcked", item.localAcked)
                    .put("serverSynced", item.serverSynced),
            )
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a readAll right after already sees this list.
        prefs.edit().putString(key(email), array.toString()).apply()
    }

    private fun key(email: String) = "items::${email.trim().lowercase(Locale.ROOT)}"
}
