/*
 * Drives NativeSettingsScreen inside a real activity against the server with a freshly registered
 * user. Where it applies, each setting is checked three ways: on screen, in AppSettingsStore, and
 * in the settings log read back through getSettingsCurrent. show() wires onLangChanged to a
 * counter that re-reads the stored language, so a language change rebuilds the UiStrings the
 * screen sees. ShadowHotspotAddress replaces ApkShareServer's hotspot lookup, and the mesh package
 * is instrumented for it, so the share-app tests can run with and without a hotspot. The update
 * tests depend on the server offering a newer APK while a file under target exists.
 */
package ru.elvinex.mobile.settings

import android.Manifest
import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import ru.elvinex.mobile.forgetFileProviderRoots
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.elvinex.mobile.audio.AbsolutTonePlayer
import ru.elvinex.mobile.data.ApiClient
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.data.AppSettingsStore
import ru.elvinex.mobile.data.NodeIdentityStore
import ru.elvinex.mobile.data.UserSession
import ru.elvinex.mobile.ui.i18n.LocalUiStrings
import ru.elvinex.mobile.ui.i18n.UiStrings
import ru.elvinex.mobile.ui.settings.NativeSettingsScreen
import ru.elvinex.mobile.ui.theme.ElvinexTheme

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowHotspotAddress::class], instrumentedPackages = ["ru.elvinex.mobile.mesh"])
class NativeSettingsScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val api = ApiClient()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val store = AppSettingsStore(app)
    /**
     * Registered once per test instance, so every test starts with its own account and fresh
     * server settings.
     */
    private val user: UserSession =
        (api.register("Тест", "u${System.nanoTime()}@t.local", "secret1", "") as ApiResult.Ok).data
    /**
     * The last user handed to onUserUpdated, which the theme test watches.
     */
    private var updated: UserSession? = null
    private var layoutChanges = 0

    /** Hosted as AppRoot does: the strings follow the stored language after onLangChanged. */
    private fun show() = rule.setContent {
        var langTick by remember { mutableStateOf(0) }
        // Re-read whenever langTick changes, so a stored language takes effect on the next
        // composition.
        val lang = remember(langTick) { store.uiLang(user.email) }
        CompositionLocalProvider(LocalUiStrings provides UiStrings.of(lang)) {
            ElvinexTheme {
                NativeSettingsScreen(
                    user, api, onUserUpdated = { updated = it }, onBack = {},
                    onLayoutModeChanged = { layoutChanges++ }, onLangChanged = { langTick++ },
                )
            }
        }
    }

    /**
     * Only clickable nodes with the text count; index chooses among repeated labels, such as a
     * tone name shown for both message and call.
     */
    private fun click(text: String, index: Int = 0) =
        rule.onAllNodes(hasText(text) and hasClickAction())[index].performScrollTo().performClick()

    /**
     * Null until the log holds a settings object, so waitFor keeps polling.
     */
    private fun logged(): JSONObject? =
        (api.getSettingsCurrent(user.email) as? ApiResult.Ok)?.data?.optJSONObject("settings")

    /**
     * Waits up to 10 s for the check to hold.
     */
    private fun waitFor(check: () -> Boolean) = rule.waitUntil(10_000, check)

    @Test
    fun eachThemeIsAppliedAndSavedLocallyOnTheServerAndInTheLog() {
        show()
        // Each theme id with its on-screen label; the wait needs both the updated session and the
        // logged settings to carry the id.
        for ((id, label) in listOf("sunset" to "Закат", "dawn" to "Рассвет", "night" to "Ночная", "light" to "Светлая")) {
            click(label)
            waitFor { updated?.theme == id && logged()?.optString("theme") == id }
            // Once the wait passes, the server profile also holds the theme.
            assertEquals(id, (api.getProfile(user.email) as ApiResult.Ok).data.theme)
        }
        rule.onNodeWithText("Тема сохранена").assertExists()
    }

    @Test
    fun layoutModeIsStoredAndReported() {
        show()
        click("Как планшет")
        assertEquals("tablet", store.layoutMode(user.email))
        // onLayoutModeChanged fires once for the one choice.
        assertEquals(1, layoutChanges)
        rule.onNodeWithText("Режим экрана: Как планшет").assertExists()
    }

    @Test
    fun interfaceLanguageChangesTheScreenAndIsLogged() {
        show()
        rule.onNodeWithText("Настройки").assertExists()
        click("EN")
        // After the click the title comes from the English strings, which shows that the stored
        // language was re-read.
        rule.onNodeWithText("Settings").assertExists()
        rule.onNodeWithText("Language applied").assertExists()
        waitFor { logged()?.optString("uiLang") == "en" }
    }

    @Test
    fun serverSettingsAreAppliedOnOpen() {
        // A log entry with uiLang zh is written before the screen opens; on open the screen
        // applies it, storing zh and showing the zh strings.
        api.postSettingsLog(user.email, "test", store.snapshotJson(user.email, "light", null).put("uiLang", "zh"))
        show()
        waitFor { rule.onAllNodes(hasText("设置")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("zh", store.uiLang(user.email))
    }

    @Test
    fun silentSwitchAndBothTonePreviews() {
        show()
        // onNode needs a single match, so the silent switch is the only toggleable node.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        assertTrue(store.sound(user.email).silent)
        waitFor { logged()?.optJSONObject("sound")?.optBoolean("silent") == true }
        // Index 0 is the message tone row and index 1 the call tone row, as the stored fields
        // after each click show.
        click("Мягкий", 0)
        assertEquals("soft", store.sound(user.email).messageTone)
        // Choosing a tone also plays a preview; stop() at the end keeps it from running into other
        // tests.
        waitFor { AbsolutTonePlayer.isPlaying(AbsolutTonePlayer.Kind.MESSAGE, "soft") }
        click("Пульс", 1)
        assertEquals("pulse", store.sound(user.email).callTone)
        waitFor { AbsolutTonePlayer.isPlaying(AbsolutTonePlayer.Kind.CALL, "pulse") }
        waitFor { logged()?.optJSONObject("sound")?.optString("callTone") == "pulse" }
        AbsolutTonePlayer.stop()
    }

    @Test
    fun permissionsStatusRequestAndSystemSettingsShortcuts() {
        show()
        // Both permissions start out denied here.
        rule.onNodeWithText("Микрофон: нет · Камера: нет").assertExists()
        click("Запросить микрофон и камеру")
        val asked = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        // After the grant through the shadow, a second press refreshes the status line.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        click("Запросить микрофон и камеру")
        rule.onNodeWithText("Микрофон: разрешён · Камера: разрешена").assertExists()

        click("Системные настройки приложения")
        val details = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals("package:${app.packageName}", details.dataString)
        click("Всплывающий входящий звонок")
        // The second shortcut opens the system page for full-screen intents.
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun shareAppWithoutAHotspotAsksForOne() {
        // The shadow's address is held in a companion object and so survives between tests, which
        // is why each share-app test sets it before showing the screen.
        ShadowHotspotAddress.address = null
        show()
        click("Поделиться приложением")
        rule.onNodeWithText("Скачать Elvinex с телефона").assertExists()
        rule.onNode(hasText("Открыть точку доступа этого телефона") and hasClickAction()).performClick()
        // Tether settings are matched by their action string.
        assertEquals("android.settings.TETHER_SETTINGS", shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun shareAppOverTheHotspotShowsItsQrAndServesTheApk() {
        ShadowHotspotAddress.address = "192.168.43.1"
        show()
        click("Поделиться приложением")
        rule.onNodeWithText("Точка доступа этого телефона (192.168.43.1)", substring = true).assertExists()
        rule.onNodeWithContentDescription("QR скачивания APK с телефона").assertExists()
        val nodeId = NodeIdentityStore(app).getOrCreate().nodeId
        val apk = OkHttpClient().newCall(Request.Builder().url("http://127.0.0.1:8765/apk/$nodeId/ABSOLUT.apk").build()).execute()
        // Only the length of the served body is compared with the installed APK's.
        assertEquals(File(app.applicationInfo.sourceDir).length(), apk.use { it.body!!.bytes().size.toLong() })
    }

    @Test
    fun updateCheckShowsTheVersionAndDownloadsTheNewerApk() {
        forgetFileProviderRoots()
        show()
        rule.onNodeWithText("Версия 2.17.1 (131)").assertExists()
        click("Проверить обновление")
        // The download ends with an ACTION_VIEW install intent; peek leaves that intent for the
        // next assertion.
        waitFor { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        rule.onNodeWithText("Загрузка обновления…").assertExists()
        assertEquals("application/vnd.android.package-archive", shadowOf(app).nextStartedActivity.type)
        // The downloaded file lands under cacheDir/updates, and its text starts with the newer
        // version's label.
        assertTrue(File(app.cacheDir, "updates/elvinex-update.apk").readText().startsWith("Elvinex 2.17.2"))
    }

    @Test
    fun updateCheckSaysLatestWhenTheServerOffersNoApk() {
        // The stand-in offers version 132 but only while its APK file exists (with-server.sh).
        val apk = File("target/stand-in-update.apk")
        val hidden = File("target/stand-in-update.apk.hidden")
        // The rename back sits in finally, so later runs find the APK even when the wait fails.
        assertTrue(apk.renameTo(hidden))
        try {
            show()
            click("Проверить обновление")
            waitFor { rule.onAllNodes(hasText("У вас последняя версия")).fetchSemanticsNodes().isNotEmpty() }
        } finally {
            hidden.renameTo(apk)
        }
    }
}

/** The share dialog's hotspot address, set by the test rather than read off this machine's interfaces. */
@Implements(className = "ru.elvinex.mobile.mesh.ApkShareServer\$Companion", isInAndroidSdk = false)
class ShadowHotspotAddress {
    /**
     * Stands in for the companion's hotspotIpv4 and returns whatever the test set.
     */
    @Implementation
    fun hotspotIpv4(): String? = address

    companion object {
        /**
         * Null means no hotspot, the case in which sharing asks the user to open one.
         */
        var address: String? = null
    }
}
