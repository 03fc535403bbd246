/*
 * Persists the signed-in user's profile as separate fields in private SharedPreferences and
 * rebuilds a UserSession from them. A stored non-blank email marks a session: without one, read
 * returns null. clear wipes every field. setEmail either clears everything or rewrites the whole
 * record with the new email.
 */
package ru.elvinex.mobile.data

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale

class SessionStore(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("elvinex_session", Context.MODE_PRIVATE)

    fun read(): UserSession? {
        // A missing or blank email becomes "", which the next line turns into null.
        val email = prefs.getString(KEY_EMAIL, null)?.trim()?.lowercase(Locale.ROOT) ?: ""
        if (email.isEmpty()) return null
        // A stored id of 0 or below reads as null, and save writes 0 for a null id, so a null id
        // survives a round trip.
        val id = prefs.getLong(KEY_ID, 0L).takeIf { it > 0L }
        // Missing string fields read as "", except theme, which falls back to "light".
        return UserSession(
            id = id,
            email = email,
            phone = prefs.getString(KEY_PHONE, "") ?: "",
            name = prefs.getString(KEY_NAME, "") ?: "",
            nickname = prefs.getString(KEY_NICKNAME, "") ?: "",
            avatar = prefs.getString(KEY_AVATAR, "") ?: "",
            bio = prefs.getString(KEY_BIO, "") ?: "",
            theme = prefs.getString(KEY_THEME, "light") ?: "light",
            publicSlug = prefs.getString(KEY_SLUG, "") ?: "",
            cardUrl = prefs.getString(KEY_CARD, "") ?: "",
        )
    }

    fun save(user: UserSession) {
        prefs.edit()
            .putLong(KEY_ID, user.id ?: 0L)
            .putString(KEY_EMAIL, user.email.trim().lowercase(Locale.ROOT))
            .putString(KEY_PHONE, user.phone)
            .putString(KEY_NAME, user.name)
            .putString(KEY_NICKNAME, user.nickname)
            .putString(KEY_AVATAR, user.avatar)
            .putString(KEY_BIO, user.bio)
            .putString(KEY_THEME, user.theme)
            .putString(KEY_SLUG, user.publicSlug)
            .putString(KEY_CARD, user.cardUrl)
            .apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    fun getEmail(): String? = read()?.email

    fun setEmail(value: String?) {
        // A null or blank value wipes the whole session, not only the email.
        if (value.isNullOrBlank()) {
            clear()
            return
        }
        // With no stored session, the record starts from UserSession(email = value) and its other
        // defaults. Either way the email is saved trimmed and lowercased.
        val current = read() ?: UserSession(email = value)
        save(current.copy(email = value.trim().lowercase(Locale.ROOT)))
    }

    companion object {
        private const val KEY_ID = "id"
        private const val KEY_EMAIL = "email"
        private const val KEY_PHONE = "phone"
        private const val KEY_NAME = "name"
        private const val KEY_NICKNAME = "nickname"
        private const val KEY_AVATAR = "avatar"
        private const val KEY_BIO = "bio"
        private const val KEY_THEME = "theme"
        private const val KEY_SLUG = "publicSlug"
        private const val KEY_CARD = "cardUrl"
    }
}
