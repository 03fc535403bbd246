/*
 * Exercises account calls against the server: profile update and read, theme, round-tripping sound
 * settings through the settings log, the Android update offer with its downloadable APK, and push
 * token registration. Each result is unwrapped with ok(), and the last test polls with await until
 * the server shows the token.
 */
package ru.elvinex.mobile.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.elvinex.mobile.BuildConfig
import ru.elvinex.mobile.ElvinexPushRegistrar

@RunWith(RobolectricTestRunner::class)
class AccountApiTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val api = ApiClient()

    @Test
    fun profileIsUpdatedReadAndThemed() {
        val u = newUser()
        // The name comes back trimmed.
        assertEquals("Vera", api.updateProfile(u.email, " Vera ", "about me", "").ok().name)
        assertEquals("about me", api.getProfile(u.email).ok().bio)
        // The theme is stored in lower case.
        assertEquals("night", api.setTheme(u.email, "Night").ok().theme)
    }

    @Test
    fun settingsLoggedToTheServerComeBackIntoTheStore() {
        val u = newUser()
        val store = AppSettingsStore(ctx)
        val sound = AppSoundSettings(silent = true, messageTone = "soft", scheduleTimezone = "Europe/Moscow")
        store.setSound(u.email, sound)
        // The snapshot sent includes the theme "dawn" and the nickname along with the sound
        // settings.
        api.postSettingsLog(u.email, "sound", store.snapshotJson(u.email, "dawn", u.nickname)).ok()
        // Resets the local sound so that only applyFromServer can restore the logged values.
        store.setSound(u.email, AppSoundSettings())
        val settings = api.getSettingsCurrent(u.email).ok()!!.getJSONObject("settings")
        store.applyFromServer(u.email, settings)
        assertEquals(sound, store.sound(u.email))
        assertEquals("dawn", settings.getString("theme"))
    }

    @Test
    fun newerVersionIsOfferedWithItsApk() {
        val info = api.checkAndroidUpdate().ok()
        // needsUpdate and latestVersionCode are compared as one pair, so a failure shows both.
        assertEquals(true to 132, info.needsUpdate to info.latestVersionCode)
        // The APK path resolves to a URL whose body starts with "Elvinex".
        assertTrue(String(httpGet(api.resolveMediaUrl(info.apkPath))).startsWith("Elvinex"))
    }

    @Test
    fun pushTokenReachesTheServer() {
        val u = newUser()
        val token = "tok-${System.nanoTime()}"
        ElvinexPushRegistrar.registerToken(u.email, token)
        // Registration reaches the server asynchronously, so the device token endpoint is polled
        // until it lists the token.
        await { String(httpGet("${BuildConfig.WEB_BASE_URL}/api/device/fcm-token?email=${u.email}")).contains(token) }
    }
}
