package ru.elvinex.mobile.mesh

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import org.json.JSONObject
import ru.elvinex.mobile.data.UserSession
import java.net.URLEncoder

object PeerQr {
    private const val SCHEME = "elvinex"
    private const val HOST = "peer"

    fun encode(user: UserSession, nodeId: String): String {
        // Drops one leading "@" and falls back to the display name when blank, so "@anna" becomes
        // "anna".
        val nick = user.nickname.removePrefix("@").ifBlank { user.name }.trim()
        // Without a public slug the lowercase nickname is used, so "Anna" gives slug "anna".
        val slug = user.publicSlug.trim().ifBlank { nick.lowercase() }
        val name = user.name.trim()
        return buildString {
            append("$SCHEME://$HOST?v=1")
            // Blank fields are left out, and decode reads absent parameters as empty strings.
            if (nodeId.isNotBlank()) append("&nid=${enc(nodeId)}")
            if (nick.isNotBlank()) append("&nick=${enc(nick)}")
            if (slug.isNotBlank()) append("&slug=${enc(slug)}")
            if (name.isNotBlank()) append("&name=${enc(name)}")
        }
    }

    fun inviteShareText(user: UserSession, nodeId: String): String {
        val nick = user.nickname.removePrefix("@").ifBlank { user.name }.trim()
        return buildString {
            if (nick.isNotBlank()) append("@$nick")
            if (nodeId.isNotBlank()) {
                // The newline goes in only after a nickname, so a bare node id has no leading
                // blank line.
                if (isNotEmpty()) append('\n')
                append(nodeId)
            }
        }.ifBlank { nodeId.ifBlank { nick } }
    }

    fun shareInvite(context: Context, user: UserSession, nodeId: String) {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "ABSOLUT — мой ID")
            putExtra(Intent.EXTRA_TEXT, inviteShareText(user, nodeId))
        }
        // The new-task flag lets this run when the context is not an Activity.
        context.startActivity(Intent.createChooser(send, "Отправить ID через…").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun extractNickname(raw: String): String {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return ""
        // Tries, in order: the whole text, a peer link inside it, a "Ник:" label, the first
        // @handle, and then the raw text without "@".
        decode(trimmed)?.let { if (it.bestNickname.isNotBlank()) return it.bestNickname }
        // A peer link embedded somewhere inside free text
        val deep = Regex("""$SCHEME://$HOST[^\s<>"']+""", RegexOption.IGNORE_CASE).find(trimmed)?.value
        // The embedded match stops at whitespace, angle brackets or quotes.
        if (deep != null) {
            decode(deep)?.let { if (it.bestNickname.isNotBlank()) return it.bestNickname }
        }
        // Handles only match letters, digits, underscore, dot and hyphen.
        Regex("""(?i)Ник:\s*@?([A-Za-z0-9_.\-]+)""").find(trimmed)?.groupValues?.getOrNull(1)
            ?.takeIf { it.isNotBlank() }?.let { return it }
        Regex("""@([A-Za-z0-9_.\-]+)""").find(trimmed)?.groupValues?.getOrNull(1)
            ?.takeIf { it.isNotBlank() }?.let { return it }
        return trimmed.removePrefix("@").trim()
    }

    fun decode(raw: String): PeerQrPayload? {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return null
        // Accepts alternate key names (nid/nodeId/id, nick/nickname), and any JSON parse error
        // becomes null through runCatching.
        if (trimmed.startsWith("{")) {
            return runCatching {
                val json = JSONObject(trimmed)
                PeerQrPayload(
                    version = json.optInt("v", 1),
                    nodeId = json.optString("nid").ifBlank { json.optString("nodeId") }.ifBlank { json.optString("id") },
                    nickname = json.optString("nick").ifBlank { json.optString("nickname") },
                    slug = json.optString("slug"),
                    name = json.optString("name"),
                ).takeIf { it.hasIdentity }
            }.getOrNull()
        }
        val uri = runCatching { Uri.parse(trimmed) }.getOrNull() ?: return null
        // Scheme and host are compared case-insensitively, and a missing or non-numeric v defaults
        // to 1.
        if (uri.scheme.equals(SCHEME, ignoreCase = true) && uri.host.equals(HOST, ignoreCase = true)) {
            val version = uri.getQueryParameter("v")?.toIntOrNull() ?: 1
            val nodeId = uri.getQueryParameter("nid").orEmpty().ifBlank { uri.getQueryParameter("id").orEmpty() }
            val nick = uri.getQueryParameter("nick").orEmpty()
            val slug = uri.getQueryParameter("slug").orEmpty()
            val name = uri.getQueryParameter("name").orEmpty()
            // Returns null unless the node id or nickname is non-blank, so slug or name alone is
            // rejected.
            return PeerQrPayload(version, nodeId, nick, slug, name).takeIf { it.hasIdentity }
        }
        // Profile links of the form .../u/<slug>
        val path = uri.path.orEmpty()
        if (path.startsWith("/u/")) {
            // Keeps only the first path segment, so "/u/anna/posts" gives slug "anna".
            val slug = path.removePrefix("/u/").substringBefore('/').trim()
            if (slug.isNotBlank()) {
                // Uri.path is already decoded, so the nickname is the slug as it stands.
                return PeerQrPayload(nickname = slug, slug = slug)
            }
        }
        return null
    }

    fun toBitmap(content: String, sizePx: Int = 720): Bitmap {
        // Keeps the quiet zone to one module around the code.
        val hints = mapOf(EncodeHintType.MARGIN to 1)
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
        return Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888).also { bitmap ->
            for (x in 0 until sizePx) {
                for (y in 0 until sizePx) {
                    // Writes one pixel per call, sizePx squared in total, which is 518,400 at the
                    // default 720.
                    bitmap.setPixel(x, y, if (matrix.get(x, y)) Color.BLACK else Color.WHITE)
                }
            }
        }
    }

    /**
     * Form-style encoding in UTF-8, applied to every value encode appends.
     */
    private fun enc(v: String): String = URLEncoder.encode(v, "UTF-8")
}
