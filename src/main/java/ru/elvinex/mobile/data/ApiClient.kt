/*
 * Blocking HTTP client for the messenger backend, covering login and phone codes, profile and
 * settings, direct chats, favorites, channels, chunked file upload, call-record upload and the
 * Android update check. Almost every call builds a JSON body with a normalized (trimmed,
 * lowercased) email and sends it through postJson. A shared wrapper pattern then checks the
 * response's "ok" flag, maps the error code to a user-facing text with messageForCode, and parses
 * the payload with the companion parsers into app models wrapped in ApiResult. The only state is
 * the base URL, the app version code and one OkHttpClient that all calls share. Every public
 * network method blocks its caller, so callers need a background thread.
 */
package ru.elvinex.mobile.data

import android.net.Uri
import ru.elvinex.mobile.BuildConfig
import java.io.File
import java.io.RandomAccessFile
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Both constructor values default to build-time config; the base URL has trailing slashes stripped
 * so that paths starting with "/" can be appended directly without producing "//".
 */
class ApiClient(
    private val baseUrl: String = BuildConfig.WEB_BASE_URL.trimEnd('/'),
    private val appVersionCode: Int = BuildConfig.VERSION_CODE,
) {
    /**
     * Parsed success payload of a phone-code request; devCode stays empty when the server response
     * has no such field.
     */
    data class PhoneOtpRequestResult(
        val phone: String,
        val expiresInSec: Int,
        val cooldownSec: Int,
        val deliveredVia: List<String>,
        val userExists: Boolean,
        val devCode: String = "",
    )
    /**
     * One client is shared by every request so connections are pooled. The write timeout (120 s)
     * is the longest of the three limits, and it applies to upload bodies as well as to small JSON
     * posts.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()
    /**
     * Media type for every JSON POST made by postJson; chunk and call-record uploads set their own
     * types.
     */
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * The email is normalized before sending, so " User@Mail " and "user@mail" reach the server as
     * the same key; the platform and version fields go out with every login.
     */
    fun login(email: String, password: String): ApiResult<UserSession> {
        val norm = email.trim().lowercase()
        val body = JSONObject().put("email", norm).put("password", password).put("appPlatform", "android").put("appVersionCode", appVersionCode)
        return postUser("/api/login", body)
    }

    /**
     * Returns the server's current copy of the user, parsed by parseUser through postUser.
     */
    fun getProfile(email: String): ApiResult<UserSession> {
        val norm = email.trim().lowercase()
        val body = JSONObject().put("email", norm)
        return postUser("/api/profile/get", body)
    }

    /**
     * The theme is trimmed and lowercased as well, so "Dark " is sent as "dark".
     */
    fun setTheme(email: String, theme: String): ApiResult<UserSession> {
        val norm = email.trim().lowercase()
        val body = JSONObject().put("email", norm).put("theme", theme.trim().lowercase())
        return postUser("/api/profile/theme", body)
    }

    /**
     * A success with no "record" object yields Ok(null), not an error, so callers must handle a
     * null payload.
     */
    fun getSettingsCurrent(email: String): ApiResult<JSONObject?> {
        return try {
            val body = JSONObject().put("email", email.trim().lowercase())
            // A null from postJson means a 2xx response whose body was not JSON; it is reported as
            // a network failure, as is any thrown exception.
            val json = postJson("/api/user/settings-current", body) ?: return ApiResult.Err("NETWORK", NETWORK_MESSAGE)
            if (!json.optBoolean("ok", false)) {
                val code = json.optString("code", "ERROR")
                return ApiResult.Err(code, messageForCode(code, json.optString("message")))
            }
            ApiResult.Ok(json.optJSONObject("record"))
        } catch (_: Exception) {
            ApiResult.Err("NETWORK", NETWORK_MESSAGE)
        }
    }

    /**
     * The reason text is cut to its first 120 characters before sending; the settings object is
     * embedded unchanged as a nested JSON value.
     */
    fun postSettingsLog(email: String, reason: String, settings: JSONObject): ApiResult<Unit> {
        return try {
            val body = JSONObject()
                .put("email", email.trim().lowercase())
                .put("reason", reason.take(120))
                .put("settings", settings)
            val json = postJson("/api/user/settings-log", body) ?: return ApiResult.Err("NETWORK", NETWORK_MESSAGE)
            if (!json.optBoolean("ok", false)) {
                val code = json.optString("code", "ERROR")
                return ApiResult.Err(code, messageForCode(code, json.optString("message")))
            }
            ApiResult.Ok(Unit)
        } catch (_: Exception) {
            ApiResult.Err("NETWORK", NETWORK_MESSAGE)
        }
    }

    /**
     * Theme and contacts are optional: when null the keys are left out of the body, so passing
     * null never sends a cleared value. Name and bio are trimmed; avatar is sent exactly as given.
     */
    fun updateProfile(email: String, name: String, bio: String, avatar: String, theme: String? = null, contacts: JSONObject? = null): ApiResult<UserSession> {
        val norm = email.trim().lowercase()
        val body = JSONObject().put("email", norm).put("name", name.trim()).put("bio", bio.trim()).put("avatar", avatar)
        if (theme != null) body.put("theme", theme)
        if (contacts != null) body.put("contacts", contacts)
        return postUser("/api/profile/update", body)
    }

    /**
     * Chat mutations go through postChatMutation, which returns the refreshed chat list and, if
     * present, the single affected chat.
     */
    fun deleteChat(email: String, chatId: String): ApiResult<ChatMutation> {
        val norm = email.trim().lowercase()
        val body = JSONObject().put("email", norm).put("chatId", chatId)
        return postChatMutation("/api/chat/delete", body)
    }

    fun reactMessage(email: String, chatId: String, messageId: String, reaction: String): ApiResult<ChatMutation> {
        val norm = email.trim().lowercase()
        val body = JSONObject()
            .put("email", norm)
            .put("chatId", chatId)
            .put("messageId", messageId)
            .put("reaction", reaction)
        return postChatMutation("/api/chat/message/react", body)
    }

    /**
     * The favorites list comes back already sorted newest-first by parseFavorites.
     */
    fun listFavorites(email: String): ApiResult<List<FavoriteItem>> {
        return try {
            val body = JSONObject().put("email", email.trim().lowercase())
            val json = postJson("/api/favorites/list", body) ?: return ApiResult.Err("NETWORK", NETWORK_MESSAGE)
            if (!json.optBoolean("ok", false)) {
                val code = json.optString("code", "ERROR")
                return ApiResult.Err(code, messageForCode(code, json.optString("message")))
            }
            ApiResult.Ok(parseFavorites(json.optJSONArray("items")))
        } catch (_: Exception) {
            ApiResult.Err("NETWORK", NETWORK_MESSAGE)
        }
    }

    /**
     * The response carries both the new starred state and the full favorites list, so the caller
     * can replace its list instead of patching it.
     */
    fun toggleFavorite(email: String, chatId: String, messageId: String): ApiResult<FavoriteToggleResult> {
        return try {
            val body = JSONObject()
                .put("email", email.trim().lowercase())
                .put("chatId", chatId)
                .put("messageId", messageId)
            val json = postJson("/api/favorites/toggle", body) ?: return ApiResult.Err("NETWORK", NETWORK_MESSAGE)
            if (!json.optBoolean("ok", false)) {
                val code = json.optString("code", "ERROR")
                return ApiResult.Err(code, messageForCode(code, json.optString("message")))
            }
            ApiResult.Ok(
                FavoriteToggleResult(
                    starred = json.optBoolean("starred", false),
                    items = parseFavorites(json.optJSONArray("items")),
                )
            )
        } catch (_: Exception) {
            ApiResult.Err("NETWORK", NETWORK_MESSAGE)
        }
    }

    /**
     * Removal is keyed by the favorite's own id, not by chat and message ids as in toggleFavorite.
     */
    fun removeFavorite(email: String, favoriteId: String): ApiResult<List<FavoriteItem>> {
        return try {
            val body = JSONObject()
                .put("email", email.trim().lowercase())
                .put("favoriteId", favoriteId)
            val json = postJson("/api/favorites/remove", body) ?: return ApiResult.Err("NETWORK", NETWORK_MESSAGE)
            if (!json.optBoolean("ok", false)) {
                val code = json.optString("code", "ERROR")
                return ApiResult.Err(code, messageForCode(code, json.optString("message")))
            }
            ApiResult.Ok(parseFavorites(json.optJSONArray("items")))
        } catch (_: Exception) {
            ApiResult.Err("NETWORK", NETWORK_MESSAGE)
        }
    }

    /**
     * The same endpoint serves both block and unblock, depending on the blocked flag.
     */
    fun blockChat(email: String, chatId: String, blocked: Boolean): ApiResult<ChatMutation> {
        val norm = email.trim().lowercase()
        val body = JSONObject().put("email", norm).put("chatId", chatId).put("blocked", blocked)
        return postChatMutation("/api/chat/block", body)
    }

    /**
     * Both the caller's email and the member's email are normalized. A success response without a
     * "channel" object is turned into a CHANNEL_NOT_FOUND error instead of an empty result.
     */
    fun addChannelMember(email: String, channelId: String, memberEmail: String): ApiResult<ChannelItem> {
        return try {
            val norm = email.trim().lowercase()
            val member = memberEmail.trim().lowercase()
            val body = JSONObject().put("email", norm).put("channelId", channelId).put("memberEmail", member)
            val json = postJson("/api/channel/members/add", body) ?: return ApiResult.Err("NETWORK", NETWORK_MESSAGE)
            if (!json.optBoolean("ok", false)) {
                val code = json.optString("code", "ERROR")
                return ApiResult.Err(code, messageForCode(code, json.optString("message")))
            }
            val channel = json.optJSONObject("channel") ?: return ApiResult.Err("CHANNEL_NOT_FOUND", "Канал не найден")
            ApiResult.Ok(parseChannel(channel))
        } catch (_: Exception) {
            ApiResult.Err("NETWORK", NETWORK_MESSAGE)
        }
    }

    /** Добавление в профиль (добавочный контакт) и затем в канал. */
    fun addChannelMemberEnsuringContact(owner: UserSession, channelId: String, memberEmail: String): ApiResult<ChannelItem> {
        // The member email is normalized first and checked for emptiness before any request. The
        // flow is then: read the owner's profile, write the member into one of the three contact
        // email slots, save the profile with updateProfile, and only then add the member to the
        // channel. A failed profile update returns early, so the channel call is never made.
        val member = memberEmail.trim().lowercase()
        if (member.isEmpty()) return ApiResult.Err("FILL_FIELDS", "Укажите email участника")
        return try {
            val getBody = JSONObject().put("email", owner.email)
            val getJson = postJson("/api/profile/get", getBody) ?: return ApiResult.Err("NETWORK", NETWORK_MESSAGE)
            // Any non-ok answer from the profile read, whatever its code, is reported as
            // USER_NOT_FOUND.
            if (!getJson.optBoolean("ok", false)) {
                return ApiResult.Err("USER_NOT_FOUND", "Профиль не найден")
            }
            val serverUser = getJson.optJSONObject("user") ?: return ApiResult.Err("USER_NOT_FOUND", "Профиль не найден")
            val oldCt = serverUser.optJSONObject("contacts") ?: JSONObject()
            val emailsArr = oldCt.optJSONArray("emails") ?: JSONArray()
            // Only the first three email slots are inspected, compared after trimming and
            // lowercasing.
            var has = (0 until 3).any { emailsArr.optJSONObject(it)?.optString("value")?.trim()?.lowercase() == member }
            val newEmails = JSONArray()
            // Rebuilds exactly three slots, normalizing every stored value. The member goes into
            // the first empty slot if not already present. Example: slots [a, "", b] with member c
            // become [a, c, b]; slots where c is already present are kept and only normalized.
            for (i in 0 until 3) {
                val e = emailsArr.optJSONObject(i) ?: JSONObject()
                val v = e.optString("value").trim().lowercase()
                if (!has && v.isEmpty()) {
                    // Each rebuilt slot keeps its old status, or "public" when the slot had none.
                    newEmails.put(JSONObject().put("status", e.optString("status", "public")).put("value", member))
                    has = true
                } else {
                    newEmails.put(JSONObject().put("status", e.optString("status", "public")).put("value", v))
                }
            }
            while (newEmails.length() < 3) {
                newEmails.put(JSONObject().put("status", "public").put("value", ""))
            }
            // If all three slots held other addresses, the third slot is overwritten with the
            // member. Example: [a, b, d] plus c becomes [a, b, c].
            if (!has) {
                newEmails.put(2, JSONObject().put("status", "public").put("value", member))
            }
            // Phones and website are copied from the server profile, so saving the contacts does
            // not wipe them.
            val newContacts = JSONObject()
                .put("emails", newEmails)
                .put("phones", oldCt.optJSONArray("phones") ?: JSONArray())
                .put("website", oldCt.optString("website", ""))
            // The name falls back to the local session when the server value is blank. Bio and
            // avatar fall back only when the key is absent, so an empty server string is kept.
            val name = serverUser.optString("name").ifBlank { owner.name }
            val bio = serverUser.optString("bio", owner.bio)
            val avatar = serverUser.optString("avatar", owner.avatar)
            // Passing null as theme keeps the theme out of the update body.
            val up = updateProfile(owner.email, name, bio, avatar, null, newContacts)
            if (up is ApiResult.Err) return up
            // The result of the channel call becomes the method's result, including its errors.
            addChannelMember(owner.email, channelId, member)
        } catch (_: Exception) {
            ApiResult.Err("NETWORK", NETWORK_MESSAGE)
        }
    }

    /**
     * Consent flags default to false and the consent version to the companion constant, so callers
     * must pass true explicitly when the user has agreed.
     */
    fun register(
        name: String,
        email: String,
        password: String,
        voucher: String,
        consentPdn: Boolean = false,
        acceptTerms: Boolean = false,
        consentVersion: String = LEGAL_CONSENT_VERSION,
    ): ApiResult<UserSession> {
        val norm = email.trim().lowercase()
        val body = JSONObject()
            .put("name", name.trim())
            .put("email", norm)
            .put("password", password)
            .put("voucher", voucher.trim())
            .put("consentPdn", consentPdn)
            .put("acceptTerms", acceptTerms)
            .put("consentVersion", consentVersion)
            .put("appPlatform", "android")
            .put("appVersionCode", appVersionCode)
        return postUser("/api/register", body)
    }

    /**
     * Requests a one-time code for a phone number. Blank channel or purpose values fall back to
     * "auto" and "auth", and the push token is sent only when non-blank.
     */
    fun requestPhoneOtp(
        phone: String,
        channel: String = "auto",
        fcmToken: String = "",
        purpose: String = "auth",
        consentPdn: Boolean = false,
        acceptTerms: Boolean = false,
        consentVersion: String = LEGAL_CONSENT_VERSION,
    ): ApiResult<PhoneOtpRequestResult> {
        return try {
            val body = JSONObject()
                .put("phone", phone.trim())
                .put("channel", channel.trim().ifBlank { "auto" })
                .put("purpose", purpose.trim().ifBlank { "auth" })
                .put("consentPdn", consentPdn)
                .put("acceptTerms", acceptTerms)
                .put("consentVersion", consentVersion)
                .put("appPlatform", "android")
                .put("appVersionCode", appVersionCode)
            if (fcmToken.isNotBlank()) body.put("fcmToken", fcmToken.trim())
            val json = postJson("/api/auth/phone/request", body) ?: return ApiResult.Err("NETWORK", NETWORK_MESSAGE)
            if (!json.optBoolean("ok", false)) {
                val code = json.optString("code", "ERROR")
                return ApiResult.Err(code, messageForCode(code, json.optString("message")))
            }
            // A missing "deliveredVia" array yields an empty list; non-string entries are turned
            // into text by optString.
            val deliveredArr = json.optJSONArray("deliveredVia")
            val deliveredVia = mutableListOf<String>()
            if (deliveredArr != null) {
                for (i in 0 until deliveredArr.length()) {
                    deliveredVia.add(deliveredArr.optString(i))
                }
            }
            ApiResult.Ok(
                PhoneOtpRequestResult(
                    phone = json.optString("phone", phone.trim()),
                    expiresInSec = json.optInt("expiresInSec", 300),
                    cooldownSec = json.optInt("cooldownSec", 60),
                    deliveredVia = deliveredVia,
                    userExists = json.optBoolean("userExists", false),
                    devCode = json.optString("devCode"),
                )
            )
        } catch (_: Exception) {
            ApiResult.Err("NETWORK", NETWORK_MESSAGE)
        }
    }

    /**
     * Completes phone sign-in or sign-up. The code is trimmed, and the optional name, voucher and
     * push token are added only when non-blank, so an empty value is never sent.
     */
    fun verifyPhoneOtp(
        phone: String,
        code: String,
        name: String = "",
        fcmToken: String = "",
        voucher: String = "",
        consentPdn: Boolean = false,
        acceptTerms: Boolean = false,
        consentVersion: String = LEGAL_CONSENT_VERSION,
    ): ApiResult<UserSession> {
        val body = JSONObject()
            .put("phone", phone.trim())
            .put("code", code.trim())
            .put("consentPdn", consentPdn)
            .put("acceptTerms", acceptTerms)
            .put("consentVersion", consentVersion)
            .put("appPlatform", "android")
            .put("appVersionCode", appVersionCode)
        if (name.isNotBlank()) body.put("name", name.trim())
        if (voucher.isNotBlank()) body.put("voucher", voucher.trim())
        if (fcmToken.isNotBlank()) body.put("fcmToken", fcmToken.trim())
        return postUser("/api/auth/phone/verify", body)
    }

    /**
     * Unlike the POST endpoints, this is a GET with the version as a query parameter, and it does
     * not go through postJson or messageForCode.
     */
    fun checkAndroidUpdate(clientVersionCode: Int = appVersionCode): ApiResult<AndroidUpdateInfo> {
        return try {
            val req = Request.Builder()
                .url("$baseUrl/api/app/android-version?v=$clientVersionCode")
                .get()
                .build()
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string()
                // A body that is not JSON gives BAD_JSON with the HTTP status, even on a 2xx
                // reply.
                val json = runCatching { JSONObject(text ?: "") }.getOrNull()
                    ?: return ApiResult.Err("BAD_JSON", "Некорректный ответ сервера", resp.code)
                // A non-2xx status or ok=false both fail. The code defaults to "HTTP_<status>",
                // for example HTTP_503, and the server message is used as-is, or a fixed fallback
                // text when absent.
                if (!resp.isSuccessful || !json.optBoolean("ok", false)) {
                    val code = json.optString("code", "HTTP_${resp.code}")
                    val m = json.optString("message", "Ошибка проверки обновления")
                    return ApiResult.Err(code, m, resp.code)
                }
                ApiResult.Ok(
                    AndroidUpdateInfo(
                        needsUpdate = json.optBoolean("needsUpdate", false),
                        latestVersionCode = json.optInt("latestVersionCode", clientVersionCode),
                        latestVersionName = json.optString("latestVersionName", ""),
                        apkUrl = json.optString("apkUrl", ""),
                        apkPath = json.optString("apkPath", ""),
                    )
                )
            }
        } catch (_: Exception) {
            ApiResult.Err("NETWORK", NETWORK_MESSAGE)
        }
    }

    /**
     * The since timestamp is sent only when positive, so null, 0 or a negative value requests the
     * full list.
     */
    fun listChats(email: String, since: Long? = null): ApiResult<List<ChatItem>> {
        val norm = email.trim().lowercase()
        val body = JSONObject().put("email", norm)
        if (since != null && since > 0L) {
            body.put("since", since)
        }
        return postChats("/api/chat/list", body)
    }

    fun createChat(email: String, nickname: String): ApiResult<ChatMutation> {
        val norm = email.trim().lowercase()
        val body = JSONObject().put("email", norm).put("nickname", nickname.trim().removePrefix("@"))
        return postChatMutation("/api/chat/create", body)
    }

    /**
     * The client message id is sent only when non-blank.
     */
    fun sendText(email: String, chatId: String, text: String, clientMessageId: String? = null): ApiResult<ChatMutation> {
        val norm = email.trim().lowercase()
        val body = JSONObject().put("email", norm).put("chatId", chatId).put("text", text)
        if (!clientMessageId.isNullOrBlank()) {
            body.put("clientMessageId", clientMessageId)
        }
        return postChatMutation("/api/chat/send", body)
    }

    /**
     * Uses the same send endpoint as sendText, but with a "files" array of uploaded-file
     * descriptors (usually from uploadFile). Text is attached only when non-blank, so an empty
     * list with blank text sends just the empty array.
     */
    fun sendFiles(email: String, chatId: String, files: List<UploadedFile>, text: String = ""): ApiResult<ChatMutation> {
        val filesArray = JSONArray()
        files.forEach { file ->
            filesArray.put(
                JSONObject()
                    .put("name", file.name)
                    .put("mime", file.mime)
                    .put("size", file.size)
                    .put("url", file.url)
            )
        }
        val norm = email.trim().lowercase()
        val body = JSONObject()
            .put("email", norm)
            .put("chatId", chatId)
            .put("files", filesArray)
        if (text.isNotBlank()) body.put("text", text)
        return postChatMutation("/api/chat/send", body)
    }

    /**
     * Three modes share one endpoint: immediate delete, delayed auto-delete, or cancelling a
     * pending auto-delete.
     */
    fun deleteMessage(
        email: String,
        chatId: String,
        messageId: String,
        deleteForPeer: Boolean = false,
        delaySeconds: Int = 0,
        cancelAutoDelete: Boolean = false,
    ): ApiResult<ChatMutation> {
        val norm = email.trim().lowercase()
        val body = JSONObject()
            .put("email", norm)
            .put("chatId", chatId)
            .put("messageId", messageId)
            .put("deleteForPeer", deleteForPeer)
        // cancelAutoDelete takes priority; delaySeconds is sent only when positive and cancel is
        // false. Example: cancel=true with delay=30 sends only the cancel flag.
        if (cancelAutoDelete) body.put("cancelAutoDelete", true)
        else if (delaySeconds > 0) body.put("delaySeconds", delaySeconds)
        return postChatMutation("/api/chat/message/delete", body)
    }

    /**
     * Fetches one message. A success without a "message" object becomes MESSAGE_NOT_FOUND.
     */
    fun getChatMessage(email: String, chatId: String, messageId: String): ApiResult<ChatMessage> {
        return try {
            val norm = email.trim().lowercase()
            val body = JSONObject().put("email", norm).put("chatId", chatId).put("messageId", messageId)
            val json = postJson("/api/chat/message/get", body) ?: return ApiResult.Err("NETWORK", NETWORK_MESSAGE)
            if (!json.optBoolean("ok", false)) {
                val code = json.optString("code", "ERROR")
                return ApiResult.Err(code, messageForCode(code, json.optString("message")))
            }
            val messageJson = json.optJSONObject("message") ?: return ApiResult.Err("MESSAGE_NOT_FOUND", "Сообщение не найдено")
            ApiResult.Ok(parseMessage(messageJson))
        } catch (_: Exception) {
            ApiResult.Err("NETWORK", NETWORK_MESSAGE)
        }
    }

    /**
     * Sets, per chat, whether the caller's online status is hidden from the peer.
     */
    fun setChatPrivacy(email: String, chatId: String, hideMyOnline: Boolean): ApiResult<ChatMutation> {
        val norm = email.trim().lowercase()
        val body = JSONObject().put("email", norm).put("chatId", chatId).put("hideMyOnline", hideMyOnline)
        return postChatMutation("/api/chat/privacy", body)
    }

    /**
     * Three-phase upload: init returns an upload id and chunk size, then the file is sent in
     * sequential raw chunks, then complete returns the stored file descriptor. A failure in any
     * phase returns at once and skips the later phases.
     */
    fun uploadFile(
        email: String,
        file: File,
        fileName: String,
        mime: String,
        onProgress: ((Long, Long) -> Unit)? = null,
    ): ApiResult<UploadedFile> {
        return try {
            val norm = email.trim().lowercase()
            val totalSize = file.length()
            // A blank MIME type becomes application/octet-stream for the init request.
            val safeMime = mime.ifBlank { "application/octet-stream" }
            val initBody = JSONObject()
                .put("email", norm)
                .put("fileName", fileName)
                .put("fileSize", totalSize)
                .put("mime", safeMime)
            val initJson = postJson("/api/upload/init", initBody) ?: return ApiResult.Err("NETWORK", NETWORK_MESSAGE)
            if (!initJson.optBoolean("ok", false)) {
                val code = initJson.optString("code", "INIT_FAILED")
                return ApiResult.Err(code, messageForCode(code, initJson.optString("message")))
            }
            val uploadId = initJson.optString("uploadId")
            if (uploadId.isBlank()) {
                return ApiResult.Err("INIT_FAILED", "Не удалось начать загрузку")
            }
            // The server's chunk size defaults to 5 MiB, is raised to at least 256 KiB and capped
            // at 5 MiB. Example: 100000 becomes 262144, and 8 MiB becomes 5 MiB.
            val apiChunkSize = initJson.optLong("chunkSize", 5 * 1024 * 1024L).coerceAtLeast(256 * 1024L)
            val chunkSize = apiChunkSize.toInt().coerceAtMost(5 * 1024 * 1024)
            // The file is read by offset through RandomAccessFile, so only one chunk-sized buffer
            // is held in memory at a time.
            RandomAccessFile(file, "r").use { raf ->
                var offset = 0L
                val buffer = ByteArray(chunkSize)
                // Example: a 12 MiB file with 5 MiB chunks is sent as 5, 5 and 2 MiB. A
                // zero-length file sends no chunks and goes straight to complete.
                while (offset < totalSize) {
                    val toRead = minOf(chunkSize.toLong(), totalSize - offset).toInt()
                    raf.seek(offset)
                    raf.readFully(buffer, 0, toRead)
                    // The copy trims the reused buffer to the bytes actually read, so the last,
                    // shorter chunk does not carry stale data.
                    val chunkBody = buffer.copyOf(toRead).toRequestBody("application/octet-stream".toMediaType())
                    // The upload id is percent-encoded into the path, and the user is identified
                    // by header rather than in a JSON body.
                    val chunkRequest = Request.Builder()
                        .url("$baseUrl/api/upload/chunk/${Uri.encode(uploadId)}")
                        .addHeader("x-user-email", norm)
                        .post(chunkBody)
                        .build()
                    // Each chunk must succeed before the next is sent; the return inside use
                    // closes the response before leaving the method.
                    client.newCall(chunkRequest).execute().use { resp ->
                        if (!resp.isSuccessful) {
                            return ApiResult.Err("CHUNK_FAILED", "Ошибка передачи файла", resp.code)
                        }
                    }
                    offset += toRead
                    // Progress is reported after each accepted chunk with the cumulative byte
                    // count and the total.
                    onProgress?.invoke(offset, totalSize)
                }
            }
            val completeBody = JSONObject().put("email", norm).put("uploadId", uploadId)
            val completeJson = postJson("/api/upload/complete", completeBody) ?: return ApiResult.Err("NETWORK", NETWORK_MESSAGE)
            if (!completeJson.optBoolean("ok", false)) {
                val code = completeJson.optString("code", "COMPLETE_FAILED")
                return ApiResult.Err(code, messageForCode(code, completeJson.optString("message")))
            }
            // Name, MIME type and size fall back to the local values when the server omits them;
            // the url has no fallback and may be empty.
            val obj = completeJson.optJSONObject("file")
                ?: return ApiResult.Err("COMPLETE_FAILED", "Сервер не вернул файл")
            ApiResult.Ok(
                UploadedFile(
                    name = obj.optString("name", fileName),
                    mime = obj.optString("mime", mime),
                    size = obj.optLong("size", totalSize),
                    url = obj.optString("url"),
                )
            )
        } catch (_: Exception) {
            ApiResult.Err("NETWORK", NETWORK_MESSAGE)
        }
    }

    /**
     * Sends the whole recording as one raw POST body, with metadata in headers. Unlike uploadFile,
     * the entire file is read into memory at once.
     */
    fun uploadCallRecord(
        email: String,
        peerEmail: String,
        chatId: String,
        file: File,
        fileName: String,
        mime: String,
        startedAt: Long,
        durationMs: Long,
    ): ApiResult<Unit> {
        return try {
            val bytes = file.readBytes()
            // An empty recording is rejected before any network call.
            if (bytes.isEmpty()) return ApiResult.Err("EMPTY_FILE", "Пустая запись")
            val body = bytes.toRequestBody((mime.ifBlank { "audio/mp4" }).toMediaType())
            val normEmail = email.trim().lowercase()
            val normPeer = peerEmail.trim().lowercase()
            val request = Request.Builder()
                .url("$baseUrl/api/call-record/temp")
                .addHeader("x-user-email", normEmail)
                .addHeader("x-peer-email", normPeer)
                .addHeader("x-chat-id", chatId)
                .addHeader("x-file-name", URLEncoder.encode(fileName, "UTF-8"))
                .addHeader("x-file-mime", mime.ifBlank { "audio/mp4" })
                .addHeader("x-record-started-at", startedAt.toString())
                .addHeader("x-record-duration-ms", durationMs.toString())
                .post(body)
                .build()
            client.newCall(request).execute().use { resp ->
                val text = resp.body?.string()
                val json = runCatching { JSONObject(text ?: "") }.getOrNull()
                // Fails on a non-2xx status, an unparseable body, or ok=false. The code defaults
                // to UPLOAD_FAILED whenever the body does not provide one.
                if (!resp.isSuccessful || json == null || !json.optBoolean("ok", false)) {
                    val code = json?.optString("code", "UPLOAD_FAILED") ?: "UPLOAD_FAILED"
                    return ApiResult.Err(code, messageForCode(code, json?.optString("message") ?: ""), resp.code)
                }
            }
            ApiResult.Ok(Unit)
        } catch (_: Exception) {
            ApiResult.Err("NETWORK", NETWORK_MESSAGE)
        }
    }

    /** Превращает относительный URL с сервера в полный адрес API. */
    fun resolveMediaUrl(pathOrUrl: String): String {
        // Blank input gives an empty string. Absolute http(s) and data: URLs pass through
        // unchanged. Example: "/files/a.png" and "files/a.png" both become base URL +
        // "/files/a.png", because the base has no trailing slash.
        val s = pathOrUrl.trim()
        if (s.isEmpty()) return ""
        return when {
            s.startsWith("http://") || s.startsWith("https://") || s.startsWith("data:") -> s
            s.startsWith("/") -> "$baseUrl$s"
            else -> "$baseUrl/$s"
        }
    }

    /**
     * Sends the read marker for a chat; markReceived below follows the same shape for delivery.
     */
    fun markRead(email: String, chatId: String, marker: String): ApiResult<ChatMutation> {
        val norm = email.trim().lowercase()
        val body = JSONObject().put("email", norm).put("chatId", chatId).put("marker", marker)
        return postChatMutation("/api/chat/read", body)
    }

    fun markReceived(email: String, chatId: String, marker: String): ApiResult<ChatMutation> {
        val norm = email.trim().lowercase()
        val body = JSONObject().put("email", norm).put("chatId", chatId).put("marker", marker)
        return postChatMutation("/api/chat/received", body)
    }

    /**
     * Ok(true) means the nickname is taken; a missing "exists" field is read as not taken. The "@"
     * handling matches createChat.
     */
    fun checkNickname(nickname: String): ApiResult<Boolean> {
        return try {
            val body = JSONObject().put("nickname", nickname.trim().removePrefix("@"))
            val json = postJson("/api/nickname/check", body) ?: return ApiResult.Err("NETWORK", NETWORK_MESSAGE)
            if (!json.optBoolean("ok", false)) {
                val code = json.optString("code", "ERROR")
                return ApiResult.Err(code, messageForCode(code, json.optString("message")))
            }
            ApiResult.Ok(json.optBoolean("exists", false))
        } catch (_: Exception) {
            ApiResult.Err("NETWORK", NETWORK_MESSAGE)
        }
    }

    /**
     * The flat-tree flag is always sent. Query and scope are added only when non-blank.
     */
    fun listChannels(email: String, query: String = "", scope: String? = null): ApiResult<List<ChannelItem>> {
        return try {
            val norm = email.trim().lowercase()
            val body = JSONObject().put("email", norm).put("treeFlat", true)
            if (query.isNotBlank()) body.put("query", query.trim())
            if (!scope.isNullOrBlank()) body.put("scope", scope)
            val json = postJson("/api/channel/list", body) ?: return ApiResult.Err("NETWORK", NETWORK_MESSAGE)
            if (!json.optBoolean("ok", false)) {
                val code = json.optString("code", "ERROR")
                return ApiResult.Err(code, messageForCode(code, json.optString("message")))
            }
            ApiResult.Ok(parseChannelList(json.optJSONArray("channels")))
        } catch (_: Exception) {
            ApiResult.Err("NETWORK", NETWORK_MESSAGE)
        }
    }

    /**
     * As in addChannelMember, a success without a "channel" object becomes CHANNEL_NOT_FOUND.
     */
    fun getChannel(email: String, channelId: String): ApiResult<ChannelItem> {
        return try {
            val norm = email.trim().lowercase()
            val body = JSONObject().put("email", norm).put("channelId", channelId)
            val json = postJson("/api/channel/get", body) ?: return ApiResult.Err("NETWORK", NETWORK_MESSAGE)
            if (!json.optBoolean("ok", false)) {
                val code = json.optString("code", "ERROR")
                return ApiResult.Err(code, messageForCode(code, json.optString("message")))
            }
            val channel = json.optJSONObject("channel") ?: return ApiResult.Err("CHANNEL_NOT_FOUND", "Канал не найден")
            ApiResult.Ok(parseChannel(channel))
        } catch (_: Exception) {
            ApiResult.Err("NETWORK", NETWORK_MESSAGE)
        }
    }

    fun createChannel(
        email: String,
        title: String,
        description: String = "",
        scope: String = "public",
        parentId: String? = null,
        indexed: Boolean = true,
        writePolicy: String = "everyone",
    ): ApiResult<ChannelMutation> {
        return try {
            val norm = email.trim().lowercase()
            // Only "owner_only" and "members" are passed through; any other value, including
            // typos, becomes "everyone".
            val pol = when (writePolicy) {
                "owner_only", "members" -> writePolicy
                else -> "everyone"
            }
            // Any scope other than "personal" is sent as "public".
            val sc = when (scope) {
                "personal" -> "personal"
                else -> "public"
            }
            val body = JSONObject()
                .put("email", norm)
                .put("title", title.trim())
                .put("description", description.trim())
                .put("scope", sc)
                .put("indexed", indexed)
                .put("writePolicy", pol)
            // A blank parent id is left out, so the channel is created at top level.
            if (!parentId.isNullOrBlank()) body.put("parentId", parentId)
            val json = postJson("/api/channel/create", body) ?: return ApiResult.Err("NETWORK", NETWORK_MESSAGE)
            if (!json.optBoolean("ok", false)) {
                val code = json.optString("code", "ERROR")
                return ApiResult.Err(code, messageForCode(code, json.optString("message")))
            }
            // The created channel may be null if the server omits it; the refreshed list is always
            // parsed and is empty when absent.
            ApiResult.Ok(
                ChannelMutation(
                    channel = json.optJSONObject("channel")?.let { parseChannel(it) },
                    channels = parseChannelList(json.optJSONArray("channels")),
                )
            )
        } catch (_: Exception) {
            ApiResult.Err("NETWORK", NETWORK_MESSAGE)
        }
    }

    /**
     * Message text is trimmed here; chat sendText sends its text untrimmed.
     */
    fun sendChannelMessage(email: String, channelId: String, text: String): ApiResult<ChannelMutation> {
        return try {
            val norm = email.trim().lowercase()
            val body = JSONObject().put("email", norm).put("channelId", channelId).put("text", text.trim())
            val json = postJson("/api/channel/send", body) ?: return ApiResult.Err("NETWORK", NETWORK_MESSAGE)
            if (!json.optBoolean("ok", false)) {
                val code = json.optString("code", "ERROR")
                return ApiResult.Err(code, messageForCode(code, json.optString("message")))
            }
            ApiResult.Ok(
                ChannelMutation(
                    channel = json.optJSONObject("channel")?.let { parseChannel(it) },
                    channels = parseChannelList(json.optJSONArray("channels")),
                )
            )
        } catch (_: Exception) {
            ApiResult.Err("NETWORK", NETWORK_MESSAGE)
        }
    }

    /**
     * Returns the refreshed channel list, without the deleted channel.
     */
    fun deleteChannel(email: String, channelId: String): ApiResult<List<ChannelItem>> {
        return try {
            val norm = email.trim().lowercase()
            val body = JSONObject().put("email", norm).put("channelId", channelId)
            val json = postJson("/api/channel/delete", body) ?: return ApiResult.Err("NETWORK", NETWORK_MESSAGE)
            if (!json.optBoolean("ok", false)) {
                val code = json.optString("code", "ERROR")
                return ApiResult.Err(code, messageForCode(code, json.optString("message")))
            }
            ApiResult.Ok(parseChannelList(json.optJSONArray("channels")))
        } catch (_: Exception) {
            ApiResult.Err("NETWORK", NETWORK_MESSAGE)
        }
    }

    /**
     * Exposes the same base URL for the socket connection; it has no separate configuration.
     */
    val socketBaseUrl: String
        get() = baseUrl

    /**
     * Shared wrapper for endpoints that answer with a user. Network or parse failure gives
     * NETWORK, ok=false gives the server code, and a success without "user" gives NO_USER.
     */
    private fun postUser(path: String, body: JSONObject): ApiResult<UserSession> {
        return try {
            val json = postJson(path, body) ?: return ApiResult.Err("NETWORK", NETWORK_MESSAGE)
            if (!json.optBoolean("ok", false)) {
                val code = json.optString("code", "ERROR")
                return ApiResult.Err(code, messageForCode(code, json.optString("message")))
            }
            val user = json.optJSONObject("user") ?: return ApiResult.Err("NO_USER", "Сервер не вернул пользователя")
            ApiResult.Ok(parseUser(user))
        } catch (_: Exception) {
            ApiResult.Err("NETWORK", NETWORK_MESSAGE)
        }
    }

    /**
     * Shared wrapper for chat-list responses; the list comes back sorted by parseChatList.
     */
    private fun postChats(path: String, body: JSONObject): ApiResult<List<ChatItem>> {
        return try {
            val json = postJson(path, body) ?: return ApiResult.Err("NETWORK", NETWORK_MESSAGE)
            if (!json.optBoolean("ok", false)) {
                val code = json.optString("code", "ERROR")
                return ApiResult.Err(code, messageForCode(code, json.optString("message")))
            }
            ApiResult.Ok(parseChatList(json.optJSONArray("chats")))
        } catch (_: Exception) {
            ApiResult.Err("NETWORK", NETWORK_MESSAGE)
        }
    }

    /**
     * Shared wrapper for chat mutations: the chat list is always parsed (empty if missing) and the
     * single chat only if present.
     */
    private fun postChatMutation(path: String, body: JSONObject): ApiResult<ChatMutation> {
        return try {
            val json = postJson(path, body) ?: return ApiResult.Err("NETWORK", NETWORK_MESSAGE)
            if (!json.optBoolean("ok", false)) {
                val code = json.optString("code", "ERROR")
                return ApiResult.Err(code, messageForCode(code, json.optString("message")))
            }
            ApiResult.Ok(
                ChatMutation(
                    chats = parseChatList(json.optJSONArray("chats")),
                    chat = json.optJSONObject("chat")?.let { parseChat(it) },
                )
            )
        } catch (_: Exception) {
            ApiResult.Err("NETWORK", NETWORK_MESSAGE)
        }
    }

    /**
     * Has no try block of its own, so I/O exceptions from execute propagate to the callers, each
     * of which catches them. A JSON body is returned whatever the HTTP status, so server error
     * payloads keep their codes. A non-JSON body on a non-2xx status becomes a synthetic
     * {ok:false, code:"HTTP_<status>"}. A non-JSON body on a 2xx status yields null.
     */
    private fun postJson(path: String, body: JSONObject): JSONObject? {
        val req = Request.Builder()
            .url("$baseUrl$path")
            .post(body.toString().toRequestBody(jsonMedia))
            .build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string()
            return runCatching { JSONObject(text ?: "") }.getOrNull()
                ?: if (!resp.isSuccessful) JSONObject().put("ok", false).put("code", "HTTP_${resp.code}") else null
        }
    }

    /**
     * optLong yields 0 for a missing id, and any non-positive id is stored as null. The nickname
     * falls back to the name, and the theme falls back to "light" when the key is absent.
     */
    private fun parseUser(json: JSONObject): UserSession =
        UserSession(
            id = json.optLong("id").takeIf { it > 0 },
            email = json.optString("email").trim().lowercase(),
            phone = json.optString("phone"),
            name = json.optString("name"),
            nickname = json.optString("nickname").ifBlank { json.optString("name") },
            avatar = json.optString("avatar"),
            bio = json.optString("bio"),
            theme = json.optString("theme", "light"),
            publicSlug = json.optString("publicSlug"),
            cardUrl = json.optString("cardUrl"),
        )

    /**
     * Matches lowercased message text against common network-error phrases. Example: "Failed to
     * connect to host" matches on the "failed to" prefix; a blank message never matches.
     */
    private fun looksLikeNetworkFailure(message: String): Boolean {
        val m = message.trim().lowercase()
        if (m.isEmpty()) return false
        return m.startsWith("failed to") ||
            m.contains("unable to resolve host") ||
            m.contains("failed to connect") ||
            m.contains("connection refused") ||
            m.contains("timeout") ||
            m.contains("unknownhost") ||
            m.contains("network is unreachable")
    }

    /**
     * Priority order: a network code or network-looking server text gives the fixed no-connection
     * message; next, any non-blank server message is shown as-is; only then is the localized table
     * used. Unknown codes get a generic text with the raw code appended.
     */
    private fun messageForCode(code: String, serverMessage: String): String {
        if (code == "NETWORK" || looksLikeNetworkFailure(serverMessage)) {
            return NETWORK_MESSAGE
        }
        if (serverMessage.isNotBlank()) return serverMessage
        return when (code) {
            "OTP_INVALID" -> "Неверный код"
            "OTP_EXPIRED" -> "Код устарел, запросите новый"
            "OTP_COOLDOWN" -> "Подождите перед повторной отправкой кода"
            "OTP_NOT_REQUESTED" -> "Сначала запросите код"
            "USER_NOT_FOUND" -> "Пользователь не найден. Зарегистрируйтесь"
            "USER_EXISTS" -> "Этот номер или email уже зарегистрирован"
            "INVALID_PHONE" -> "Введите номер телефона"
            "SMS_PROVIDER_NOT_CONFIGURED" -> "SMS-провайдер не настроен на сервере"
            "OTP_DELIVERY_FAILED" -> "Не удалось отправить код. Проверьте SMS или push"
            "VOUCHER_REQUIRED" -> "Введите код ваучера"
            "INVALID_VOUCHER" -> "Неверный код ваучера"
            "CONSENT_REQUIRED" -> "Нужно принять соглашение и согласие на обработку персональных данных"
            "NETWORK" -> NETWORK_MESSAGE
            "FILL_FIELDS" -> "Заполните все поля"
            "NAME_EN_ONLY" -> "Имя только латиницей"
            "WRONG_PASSWORD" -> "Неверный пароль"
            "USER_BLOCKED" -> "Аккаунт временно ограничен"
            "CHAT_NOT_FOUND" -> "Чат не найден"
            "SELF_CHAT" -> "Нельзя создать чат с собой"
            "TITLE_REQUIRED" -> "Укажите название канала"
            "CHANNEL_NOT_FOUND" -> "Канал не найден"
            "CHANNEL_FORBIDDEN" -> "Нет доступа к каналу"
            "FORBIDDEN" -> "Недостаточно прав"
            "READ_ONLY" -> "Нет прав на запись в канал"
            "NOT_PERSONAL_CHANNEL" -> "Участников можно добавлять только в личный канал"
            "MEMBER_NOT_FOUND" -> "Пользователь с таким email не найден"
            "NOT_IN_CONTACTS" -> "Сначала добавьте email в контакты профиля"
            "FCM_NOT_CONFIGURED" -> "Push на сервере не настроен"
            "NICKNAME_EXISTS" -> "Это имя уже занято"
            "OTP_TOO_MANY_ATTEMPTS" -> "Слишком много попыток, запросите новый код"
            else -> "Ошибка: $code"
        }
    }

    companion object {
        /**
         * Single user-facing text shared by every network, parse and exception failure in this
         * class.
         */
        private const val NETWORK_MESSAGE = "Нет связи с сервером данных"
        /** Версия декларации ПДн / условий. */
        const val LEGAL_CONSENT_VERSION = "2026-12-03"

        /**
         * Accepts epoch numbers, numeric strings, and ISO-8601 UTC timestamps with or without
         * milliseconds. Null, blank or unparseable input gives 0. Example: the number 1700 and the
         * string "1700" both give 1700.
         */
        private fun parseTime(raw: Any?): Long {
            if (raw is Number) return raw.toLong()
            val s = (raw as? String)?.trim().orEmpty()
            if (s.isEmpty()) return 0L
            s.toLongOrNull()?.let { return it }
            // The returns inside these lambdas leave parseTime itself, because runCatching is
            // inline; a parse exception only moves on to the next format.
            runCatching {
                val fmt = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US)
                fmt.timeZone = java.util.TimeZone.getTimeZone("UTC")
                fmt.parse(s)?.time?.let { return it }
            }
            runCatching {
                val fmt = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US)
                fmt.timeZone = java.util.TimeZone.getTimeZone("UTC")
                return fmt.parse(s)?.time ?: 0L
            }
            return 0L
        }

        /**
         * Entries that are not objects are skipped. The preview depends on the snapshot kind: file
         * entries show the file name (or a fixed fallback label), encrypted text shows a fixed
         * locked label, and anything else shows the text. A missing snapshot gives an empty
         * preview and kind "text".
         */
        fun parseFavorites(arr: JSONArray?): List<FavoriteItem> {
            if (arr == null) return emptyList()
            val out = ArrayList<FavoriteItem>(arr.length())
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                val snap = item.optJSONObject("snapshot")
                val kind = snap?.optString("kind", "text") ?: "text"
                val preview = when {
                    snap == null -> ""
                    kind == "file" -> snap.optString("fileName").ifBlank { "Файл" }
                    kind == "e2e_text" -> "🔒 Сообщение"
                    else -> snap.optString("text")
                }
                out.add(
                    FavoriteItem(
                        id = item.optString("id"),
                        chatId = item.optString("chatId"),
                        sourceMessageId = item.optString("sourceMessageId"),
                        peerNickname = item.optString("peerNickname"),
                        peerEmail = item.optString("peerEmail"),
                        savedAt = parseTime(item.opt("savedAt")),
                        preview = preview,
                        kind = kind,
                    )
                )
            }
            // Newest first by saved time. The sort is stable, so entries with equal or unparsed
            // (0) times keep their server order, after the dated ones.
            return out.sortedByDescending { it.savedAt }
        }

        /**
         * Non-object entries are skipped, and chats are ordered by most recent update first.
         */
        fun parseChatList(arr: JSONArray?): List<ChatItem> {
            if (arr == null) return emptyList()
            val out = ArrayList<ChatItem>(arr.length())
            for (i in 0 until arr.length()) {
                arr.optJSONObject(i)?.let { out.add(parseChat(it)) }
            }
            return out.sortedByDescending { it.updatedAt }
        }

        /**
         * Same rules as parseChatList: non-object entries dropped, newest update first.
         */
        fun parseChannelList(arr: JSONArray?): List<ChannelItem> {
            if (arr == null) return emptyList()
            val out = ArrayList<ChannelItem>(arr.length())
            for (i in 0 until arr.length()) {
                arr.optJSONObject(i)?.let { out.add(parseChannel(it)) }
            }
            return out.sortedByDescending { it.updatedAt }
        }

        /**
         * Embedded messages are parsed inline, with times normalized by parseTime.
         */
        fun parseChannel(json: JSONObject): ChannelItem {
            val msgs = json.optJSONArray("messages")
            val parsedMessages = mutableListOf<ChannelMessage>()
            if (msgs != null) {
                for (i in 0 until msgs.length()) {
                    val m = msgs.optJSONObject(i) ?: continue
                    parsedMessages.add(
                        ChannelMessage(
                            id = m.optString("id"),
                            text = m.optString("text"),
                            at = parseTime(m.opt("at")),
                            authorName = m.optString("authorName"),
                            authorNickname = m.optString("authorNickname"),
                            authorEmail = m.optString("authorEmail"),
                        )
                    )
                }
            }
            // Both blank and the literal text "null" are treated as "no parent", because a JSON
            // null read through optString can come through as that text.
            val parentRaw = json.optString("parentId", "")
            return ChannelItem(
                id = json.optString("id"),
                title = json.optString("title"),
                description = json.optString("description"),
                ownerEmail = json.optString("ownerEmail"),
                ownerNickname = json.optString("ownerNickname"),
                scope = json.optString("scope", "public"),
                parentId = if (parentRaw.isBlank() || parentRaw == "null") null else parentRaw,
                indexed = json.optBoolean("indexed", true),
                writePolicy = json.optString("writePolicy", "everyone"),
                isOwner = json.optBoolean("isOwner", false),
                isMember = json.optBoolean("isMember", false),
                canWrite = json.optBoolean("canWrite", false),
                messagesCount = json.optInt("messagesCount", parsedMessages.size),
                hasChildren = json.optBoolean("hasChildren", false),
                updatedAt = parseTime(json.opt("updatedAt")),
                messages = parsedMessages,
            )
        }

        /**
         * The file URL falls back to an inline data URL field when the regular URL is blank, and
         * resolveMediaUrl passes data: URLs through unchanged.
         */
        fun parseMessage(m: JSONObject): ChatMessage =
            ChatMessage(
                id = m.optString("id"),
                dir = m.optString("dir"),
                at = parseTime(m.opt("at")),
                kind = m.optString("kind", "text"),
                text = m.optString("text"),
                status = m.optString("status"),
                fileName = m.optString("fileName"),
                fileUrl = m.optString("fileUrl").ifBlank { m.optString("fileDataUrl") },
                fileMime = m.optString("fileMime"),
                fileSize = m.optLong("fileSize", 0L),
                reaction = m.optString("reaction"),
                system = m.optBoolean("system", false),
                expireAt = parseTime(m.opt("expireAt")),
            )

        /**
         * Each embedded message goes through parseMessage, and non-object entries are skipped.
         */
        fun parseChat(json: JSONObject): ChatItem {
            val msgs = json.optJSONArray("messages")
            val parsedMessages = mutableListOf<ChatMessage>()
            if (msgs != null) {
                for (i in 0 until msgs.length()) {
                    val m = msgs.optJSONObject(i) ?: continue
                    parsedMessages.add(parseMessage(m))
                }
            }
            return ChatItem(
                id = json.optString("id"),
                peerEmail = json.optString("peerEmail").trim().lowercase(),
                nickname = json.optString("nickname"),
                name = json.optString("name"),
                peerAvatar = json.optString("peerAvatar"),
                peerOnline = json.optBoolean("peerOnline", false),
                updatedAt = parseTime(json.opt("updatedAt")),
                lastReadMarker = json.optString("lastReadMarker"),
                peerReadMarker = json.optString("peerReadMarker"),
                blockedIncoming = json.optBoolean("blockedIncoming", false),
                hideMyOnline = json.optBoolean("hideMyOnline", false),
                messages = parsedMessages,
            )
        }
    }
}
