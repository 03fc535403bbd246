/*
 * Finds a parent node id and an optional chain of ids, and records them with
 * NodeIdentityStore.setPendingParent. applyFromIntent checks the intent extras first, then the
 * URI's query parameters or last path segment, and then an http(s) /i/<id> path.
 * importFromDownloads looks for the newest elvinex-install JSON file and, failing that, the newest
 * APK named with __p__<id>. Both do nothing when store.get() already returns a value.
 */
package ru.elvinex.mobile.mesh

import android.content.Context
import android.content.Intent
import android.os.Environment
import org.json.JSONObject
import ru.elvinex.mobile.data.NodeIdentityStore
import java.io.File

object InstallBootstrap {
    const val EXTRA_PARENT = "elvinex_install_parent"
    const val EXTRA_CHAIN = "elvinex_install_chain"

    fun applyFromIntent(context: Context, intent: Intent?) {
        if (intent == null) return
        val store = NodeIdentityStore(context)
        if (store.get() != null) return
        val data = intent.data
        var parent = intent.getStringExtra(EXTRA_PARENT)
        if (parent == null) {
            // The "parent" parameter takes precedence over "parentNodeId". The last path segment
            // is used only if it is 16 to 32 letters or digits, so .../i/01ABCDEF0123456789 yields
            // that 18-character id.
            parent = data?.getQueryParameter("parent")
                ?: data?.getQueryParameter("parentNodeId")
                ?: data?.lastPathSegment?.takeIf { it.isUlidLike() }
        }
        var chain: List<String> = intent.getStringArrayListExtra(EXTRA_CHAIN).orEmpty()
        if (chain.isEmpty()) {
            chain = parseChain(data?.getQueryParameter("chain"))
        }
        // A non-blank parent is stored with whatever chain was found, even an empty one.
        if (!parent.isNullOrBlank()) {
            store.setPendingParent(parent, chain)
            return
        }
        // HTTP(S)-ссылки вида /i/<parentUlid>
        if (data != null && (data.scheme == "http" || data.scheme == "https")) {
            val segments = data.pathSegments.orEmpty()
            // Needs at least two segments, the first exactly "i". The chain stays empty because
            // this link form carries none.
            if (segments.size >= 2 && segments[0] == "i" && segments[1].isUlidLike()) {
                store.setPendingParent(segments[1], emptyList())
                return
            }
        }
    }

    /**
     * Ищет в папках загрузок JSON-файл `elvinex-install*.json` с родителем,
     * а если его нет или он не подошёл — APK с родителем в имени файла.
     */
    fun importFromDownloads(context: Context): Boolean {
        val store = NodeIdentityStore(context)
        if (store.get() != null) return false
        val candidates = mutableListOf<File>()
        runCatching {
            // Публичная папка Downloads может быть недоступна; ошибки игнорируются.
            @Suppress("DEPRECATION")
            val ext = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            if (ext != null) candidates += ext
        }
        context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.let { candidates += it }
        context.getExternalFilesDir(null)?.let { candidates += it }
        // Missing or unlistable directories contribute no files. Among matching JSON files, the
        // one modified most recently wins.
        val jsonFile = candidates
            .flatMap { dir -> if (dir.isDirectory) dir.listFiles()?.asSequence() ?: sequenceOf() else sequenceOf() }
            .filter { it.isFile && it.name.contains("elvinex-install", ignoreCase = true) && it.name.endsWith(".json", ignoreCase = true) }
            .sortedByDescending { it.lastModified() }
            .firstOrNull()
        if (jsonFile != null) {
            // Any read or parse failure gives false, so the APK search below still runs.
            val imported = runCatching {
                val json = JSONObject(jsonFile.readText())
                val parent = json.optString("parentNodeId").ifBlank { json.optString("parent") }
                if (parent.isBlank()) {
                    false
                } else {
                    // Chain entries are trimmed and blank ones dropped.
                    val chain = json.optJSONArray("parentChain")
                        ?.let { arr -> (0 until arr.length()).map { arr.optString(it).trim() }.filter { it.isNotBlank() } }
                        .orEmpty()
                    store.setPendingParent(parent, chain)
                    true
                }
            }.getOrDefault(false)
            if (imported) return true
        }
        // The regex group must also pass isUlidLike. Of the matching APKs, the newest by
        // lastModified wins.
        val apkPayload = candidates
            .flatMap { dir -> if (dir.isDirectory) dir.listFiles()?.asSequence() ?: sequenceOf() else sequenceOf() }
            .filter { it.isFile && it.name.endsWith(".apk", ignoreCase = true) }
            .mapNotNull { apk ->
                PARENT_IN_APK_NAME.find(apk.name)?.groupValues?.getOrNull(1)
                    ?.takeIf { it.isUlidLike() }
                    ?.let { it to apk.lastModified() }
            }
            .sortedByDescending { it.second }
            .firstOrNull()
        val apkParent = apkPayload?.first
        if (!apkParent.isNullOrBlank()) {
            store.setPendingParent(apkParent, emptyList())
            return true
        }
        return false
    }

    /** URL для QR-кода: `{baseUrl}/i/{parentNodeId}`. */
    fun installQrHttpUrl(baseUrl: String, parentNodeId: String): String {
        return "${baseUrl.trimEnd('/')}/i/${parentNodeId}"
    }

    private fun parseChain(raw: String?): List<String> {
        // Splits on commas and spaces, so "a, b c" gives [a, b, c].
        if (raw.isNullOrBlank()) return emptyList()
        return raw.split(',', ' ').map { it.trim() }.filter { it.isNotBlank() }
    }

    /** Ищет `__p__{parentUlid}` в имени APK-файла. */
    internal val PARENT_IN_APK_NAME = Regex("__p__([A-Za-z0-9]{16,32})", RegexOption.IGNORE_CASE)

    /**
     * Char.isLetterOrDigit also accepts non-ASCII letters, which the regex's A-Za-z0-9 does not.
     */
    private fun String.isUlidLike(): Boolean =
        length in 16..32 && all { it.isLetterOrDigit() }
}
