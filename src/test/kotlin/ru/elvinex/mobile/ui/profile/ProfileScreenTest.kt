/*
 * Runs ProfileScreen against the live API. It loads a freshly registered profile, edits the name
 * and bio, and picks an avatar through a fake activity-result registry that returns a local PNG
 * file. After saving, it checks the server profile and the session passed to onUserUpdated.
 */
package ru.elvinex.mobile.ui.profile

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.elvinex.mobile.data.ApiClient
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.data.UserSession
import ru.elvinex.mobile.ui.theme.ElvinexTheme

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest {
    // Effects resume on the UI thread as in the app (the rule's default resumes them on the IO thread).
    @get:Rule val rule = createComposeRule(Dispatchers.Main)

    // A 1x1 PNG, handed back by the picker the way the host's image chooser would.
    private val png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="

    /**
     * Polls for up to 15 s, because loading and saving finish asynchronously.
     */
    private fun waitText(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun loadsEditsPicksAnAvatarAndSaves() {
        val api = ApiClient()
        // A unique email per run keeps registration from clashing.
        val email = "p${System.nanoTime()}@t.local"
        api.register(name = "Old Name", email = email, password = "pw", voucher = "")
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val file = File(ctx.cacheDir, "pick.png").apply { writeBytes(Base64.decode(png, Base64.DEFAULT)) }
        // Every launch is answered at once with the file's Uri, whatever the contract, so no
        // activity is started.
        val registry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(requestCode, Uri.fromFile(file))
            }
        }
        // Provided through LocalActivityResultRegistryOwner, so the screen's launchers register
        // with this registry instead of an activity's.
        val owner = object : ActivityResultRegistryOwner { override val activityResultRegistry = registry }
        var updated: UserSession? = null
        rule.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) {
                // The session carries only the email; the screen must load the rest, which
                // waitText("Old Name") confirms.
                ElvinexTheme { ProfileScreen(UserSession(email = email), api, onUserUpdated = { updated = it }, onBack = {}) }
            }
        }
        waitText("Old Name")

        // The field is cleared first, because text input is added to the existing name.
        rule.onNodeWithText("Имя").performTextClearance()
        rule.onNodeWithText("Имя").performTextInput("New Name")
        rule.onNodeWithText("О себе").performTextInput("About me")
        rule.onNodeWithText("Сменить фото").performClick()
        // The picked photo is only staged here; it is uploaded on save.
        waitText("Фото выбрано — нажмите «Сохранить»")
        // Scrolled into view first, because Save may lie below the visible area.
        rule.onNodeWithText("Сохранить").performScrollTo().performClick()
        waitText("Сохранено")

        val saved = (api.getProfile(email) as ApiResult.Ok).data
        assertEquals("New Name" to "About me", saved.name to saved.bio)
        // The avatar is passed as the failure message, so a wrong path shows up in the report.
        assertTrue(saved.avatar, saved.avatar.startsWith("/user-data/"))
        // The session passed to the callback must equal what the server now returns.
        assertEquals(saved, updated)
    }
}
