/*
 * Keeps a single node identity as JSON in the app's files directory, plus an optional
 * pending-parent file that supplies the parent and install chain before the identity exists. Every
 * public method except offlineSession runs its whole body under one lock, so reads and writes
 * through this instance do not interleave. setPendingParent must come before the first getOrCreate
 * for the parent to take effect, and getOrCreate deletes the pending file once it has written the
 * identity. offlineSession builds a UserSession from that identity, with a derived display name
 * and a synthetic local email.
 */
package ru.elvinex.mobile.data

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class NodeIdentityStore(context: Context) {
    private val appContext = context.applicationContext
    private val file = File(appContext.filesDir, FILE_NAME)
    private val pendingFile = File(appContext.filesDir, PENDING_FILE)
    private val lock = Any()

    fun get(): NodeIdentity? = synchronized(lock) {
        readFile()
    }

    /**
     * Создаёт или возвращает единственную личность. Идемпотентно: если файл уже есть —
     * возвращает его как есть, не изменяя и не перезаписывая.
     */
    fun getOrCreate(displayName: String = ""): NodeIdentity = synchronized(lock) {
        // A stored identity always wins, so the displayName argument and any pending parent are
        // ignored after the first creation.
        readFile()?.let { return it }
        val pending = readPendingParent()
        val parentId = pending?.parentNodeId?.takeIf { it.isNotBlank() }
        val inheritedChain = pending?.parentChain.orEmpty()
        val nodeId = Ulid.generate()
        // For example, an inherited chain [A, B] with parent B and new id N gives [A, B, B, N],
        // then [A, B, N] after distinct. The result is then cut to the last MAX_CHAIN entries,
        // which keeps the newest ancestors and the node itself.
        val chain = (inheritedChain + listOfNotNull(parentId) + nodeId)
            .distinct()
            .takeLast(MAX_CHAIN)
        val identity = NodeIdentity(
            nodeId = nodeId,
            createdAt = System.currentTimeMillis(),
            parentNodeId = parentId,
            installChain = chain.ifEmpty { listOf(nodeId) },
            displayName = displayName.trim(),
        )
        writeFile(identity)
        // This line is reached only after writeFile returns normally, so if the write throws, the
        // pending parent stays on disk for the next attempt.
        clearPendingParent()
        identity
    }

    /**
     * Запоминает родителя для ещё не созданной личности. Применяется
     * только к НЕсозданной личности; уже созданный узел свою цепочку не пересаживает.
     */
    fun setPendingParent(parentNodeId: String, parentChain: List<String> = emptyList()): Unit = synchronized(lock) {
        // Once an identity exists, the request is dropped without error.
        if (readFile() != null) return
        val json = JSONObject()
            .put("parentNodeId", parentNodeId.trim())
            .put("parentChain", JSONArray(parentChain.filter { it.isNotBlank() }.takeLast(MAX_CHAIN)))
            .put("at", System.currentTimeMillis())
        pendingFile.writeText(json.toString())
    }

    /** Возвращает ожидающего родителя, не удаляя его. */
    fun peekPendingParent(): PendingInstall? = synchronized(lock) { readPendingParent() }

    fun updateDisplayName(name: String): Unit = synchronized(lock) {
        // This is a no-op when no identity has been created yet, and it never creates one.
        val current = readFile() ?: return
        writeFile(current.copy(displayName = name.trim()))
    }

    /**
     * Возвращает офлайн-сессию на основе локальной личности, создавая её при необходимости.
     */
    fun offlineSession(displayName: String): UserSession {
        val identity = getOrCreate(displayName)
        // The name is taken in this order: the argument, then the stored name, then "user-"
        // followed by the first ten characters of nodeId.
        val resolvedName = displayName.trim().ifBlank { identity.displayName }.ifBlank { "user-${identity.shortId}" }
        // The name is saved only when none is stored, so a differing argument is used for this
        // session but does not replace an existing stored name.
        if (identity.displayName.isBlank() && resolvedName.isNotBlank()) {
            updateDisplayName(resolvedName)
        }
        return UserSession(
            email = offlineEmail(identity.nodeId),
            name = resolvedName,
            nickname = resolvedName,
            theme = "light",
        )
    }

    private fun readFile(): NodeIdentity? {
        if (!file.isFile) return null
        // Unparsable JSON, a missing nodeId or a blank nodeId all return null, which makes a
        // corrupt file look absent to getOrCreate.
        return runCatching {
            val json = JSONObject(file.readText())
            val nodeId = json.getString("nodeId").trim()
            require(nodeId.isNotBlank())
            val chainArray = json.optJSONArray("installChain")
            val chain = buildList {
                if (chainArray != null) {
                    for (i in 0 until chainArray.length()) {
                        val value = chainArray.optString(i).trim()
                        if (value.isNotBlank()) add(value)
                    }
                }
            }.ifEmpty { listOf(nodeId) }
            NodeIdentity(
                nodeId = nodeId,
                createdAt = json.optLong("createdAt", 0L),
                parentNodeId = json.optString("parentNodeId").trim().takeIf { it.isNotBlank() },
                installChain = chain,
                displayName = json.optString("displayName"),
            )
        }.getOrNull()
    }

    private fun writeFile(identity: NodeIdentity) {
        val json = JSONObject()
            .put("nodeId", identity.nodeId)
            .put("createdAt", identity.createdAt)
            .put("parentNodeId", identity.parentNodeId ?: "")
            .put("displayName", identity.displayName)
            .put("installChain", JSONArray(identity.installChain))
            .put("immutable", true)
        // The JSON is written to a temp file and then renamed, so a reader does not see a
        // half-written file. If the rename fails, the target is overwritten directly. The
        // "immutable" flag is not read back by readFile.
        val tmp = File(appContext.filesDir, "$FILE_NAME.tmp")
        tmp.writeText(json.toString())
        if (!tmp.renameTo(file)) {
            file.writeText(json.toString())
            tmp.delete()
        }
    }

    private fun readPendingParent(): PendingInstall? {
        if (!pendingFile.isFile) return null
        return runCatching {
            val json = JSONObject(pendingFile.readText())
            val parentId = json.optString("parentNodeId").trim()
            // A blank parent id counts as no pending install.
            if (parentId.isBlank()) return@runCatching null
            val arr = json.optJSONArray("parentChain")
            val parentChain = buildList {
                if (arr != null) for (i in 0 until arr.length()) {
                    arr.optString(i).trim().takeIf { it.isNotBlank() }?.let(::add)
                }
            }
            PendingInstall(parentId, parentChain)
        }.getOrNull()
    }

    private fun clearPendingParent() {
        pendingFile.delete()
    }

    data class PendingInstall(
        val parentNodeId: String,
        val parentChain: List<String>,
    )

    companion object {
        private const val FILE_NAME = "node_identity.json"
        const val MAX_CHAIN = 32
        private const val PENDING_FILE = "install_pending.json"

        fun offlineEmail(nodeId: String): String = "offline.${nodeId.lowercase()}@local"

        fun isOfflineEmail(email: String): Boolean =
            email.trim().lowercase().endsWith("@local") && email.trim().lowercase().startsWith("offline.")
    }
}
