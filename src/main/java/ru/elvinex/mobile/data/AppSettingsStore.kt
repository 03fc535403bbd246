/*
 * Keeps per-account preferences (language, layout mode, sound) in one private SharedPreferences
 * file, under keys built from the account email. Setters pass values through the companion
 * normalizers, while getters fall back to fixed defaults. applyFromServer writes a server settings
 * object into the store, and snapshotJson builds the outgoing JSON from stored values plus a
 * caller-supplied theme and nickname.
 */
package ru.elvinex.mobile.data

import android.content.Context
import android.content.SharedPreferences

import java.util.Locale

import org.json.JSONObject

class AppSettingsStore(
    context: Context
) {
    private val prefs = context.applicationContext.getSharedPreferences("elvinex_app_settings", Context.MODE_PRIVATE)

    /**
     * Returns the stored value without normalizing it; a missing key yields "ru".
     */
    fun uiLang(email: String): String =
        prefs.getString(key(email, "uiLang"), "ru") ?: "ru"

    fun setUiLang(email: String, lang: String) {
        prefs.edit().putString(key(email, "uiLang"), normalizeLang(lang)).apply()
    }

    /**
     * Normalized on read as well, so an unknown stored value comes back as "auto".
     */
    fun layoutMode(email: String): String =
        normalizeLayoutMode(prefs.getString(key(email, "layoutMode"), "auto"))

    fun setLayoutMode(email: String, mode: String) {
        prefs.edit().putString(key(email, "layoutMode"), normalizeLayoutMode(mode)).apply()
    }

    /**
     * Tones are not normalized here; they are cleaned only on write in setSound.
     */
    fun sound(email: String): AppSoundSettings =
        AppSoundSettings(
            silent = prefs.getBoolean(key(email, "silent"), false),
            messageTone = prefs.getString(key(email, "messageTone"), "classic") ?: "classic",
            callTone = prefs.getString(key(email, "callTone"), "classic") ?: "classic",
            scheduleTimezone = prefs.getString(key(email, "scheduleTimezone"), "") ?: ""
        )

    /**
     * Tones are normalized, e.g. " Soft" becomes "soft" and "bell" becomes "classic", but
     * scheduleTimezone is stored unchanged; all four keys go in one edit.
     */
    fun setSound(email: String, sound: AppSoundSettings) {
        prefs.edit()
            .putBoolean(key(email, "silent"), sound.silent)
            .putString(key(email, "messageTone"), normalizeTone(sound.messageTone))
            .putString(key(email, "callTone"), normalizeTone(sound.callTone))
            .putString(key(email, "scheduleTimezone"), sound.scheduleTimezone)
            .apply()
    }

    /**
     * A null object changes nothing, and a blank or missing uiLang keeps the stored language.
     */
    fun applyFromServer(email: String, settings: JSONObject?) {
        if (settings == null) return
        val lang = settings.optString("uiLang").trim()
        if (lang.isNotBlank()) {
            setUiLang(email, lang)
        }
        // With no "sound" object the method stops here; fields missing inside it fall back to
        // defaults and overwrite the stored values.
        val soundJson = settings.optJSONObject("sound") ?: return
        setSound(
            email,
            AppSoundSettings(
                silent = soundJson.optBoolean("silent", false),
                messageTone = soundJson.optString("messageTone", "classic"),
                callTone = soundJson.optString("callTone", "classic"),
                scheduleTimezone = soundJson.optString("scheduleTimezone", "")
            )
        )
    }

    /**
     * theme is written as given, with only a blank value replaced by "light"; nickname is added
     * only when it is non-blank.
     */
    fun snapshotJson(email: String, theme: String, nickname: String?): JSONObject {
        val sound = sound(email)
        return JSONObject()
            .put("version", 1)
            .put("theme", theme.ifBlank { "light" })
            .put(
                "sound",
                JSONObject()
                    .put("silent", sound.silent)
                    .put("messageTone", sound.messageTone)
                    .put("callTone", sound.callTone)
                    .put("scheduleTimezone", sound.scheduleTimezone)
            )
            .put("uiLang", uiLang(email))
            .also { root ->
                if (!nickname.isNullOrBlank()) {
                    root.put("nickname", nickname)
                }
            }
    }

    // Settings are stored per account: "<normalized email>::<field>".
    private fun key(email: String, field: String): String =
        "${email.trim().lowercase(Locale.ROOT)}::$field"

    companion object {
        /**
         * Accepts "en", "hi" and "zh" regardless of case or padding; everything else maps to "ru".
         */
        fun normalizeLang(raw: String): String =
            when (raw.trim().lowercase(Locale.ROOT)) {
                "en", "hi", "zh" -> raw.trim().lowercase(Locale.ROOT)
                else -> "ru"
            }

        fun normalizeTone(raw: String): String =
            when (raw.trim().lowercase(Locale.ROOT)) {
                "soft", "pulse" -> raw.trim().lowercase(Locale.ROOT)
                else -> "classic"
            }

        fun normalizeTheme(raw: String): String =
            when (raw.trim().lowercase(Locale.ROOT)) {
                "sunset", "dawn", "night" -> raw.trim().lowercase(Locale.ROOT)
                else -> "light"
            }

        /**
         * A null raw falls to the else branch, so raw is non-null wherever the !! is reached.
         */
        fun normalizeLayoutMode(raw: String?): String =
            when (raw?.trim()?.lowercase(Locale.ROOT)) {
                "phone", "tablet" -> raw!!.trim().lowercase(Locale.ROOT)
                else -> "auto"
            }
    }
}
