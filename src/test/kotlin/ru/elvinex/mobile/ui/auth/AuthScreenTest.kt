/*
 * Renders AuthScreen alone in ElvinexTheme with a real ApiClient and records what its callbacks
 * deliver: the signed-in session in authed, the offline name in offlineAlias. Tests fill fields by
 * their label text, press buttons, wait for the server's answer texts, and then check the
 * callbacks and the server's state. The main dispatcher keeps effect continuations on the UI
 * thread, so callback writes are seen by the test thread after waitForIdle.
 */
package ru.elvinex.mobile.ui.auth

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.elvinex.mobile.BuildConfig
import ru.elvinex.mobile.data.ApiClient
import ru.elvinex.mobile.data.UserSession
import ru.elvinex.mobile.ui.theme.ElvinexTheme

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AuthScreenTest {
    // Effects resume on the UI thread as in the app (the rule's default resumes them on the IO thread).
    @get:Rule val rule = createComposeRule(Dispatchers.Main)

    private var authed: UserSession? = null
    private var offlineAlias: String? = null

    private fun show() = rule.setContent {
        ElvinexTheme { AuthScreen(api = ApiClient(), onAuthed = { authed = it }, onOfflineJoin = { offlineAlias = it }) }
    }

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Clears before typing, so a second call replaces the value instead of appending to it.
     */
    private fun type(field: String, value: String) =
        rule.onNodeWithText(field).performScrollTo().performTextClearance().also { rule.onNodeWithText(field).performTextInput(value) }

    private fun waitText(text: String, substring: Boolean = false) =
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    private fun signedIn(): UserSession {
        // waitForIdle inside the condition lets pending effects run before authed is checked.
        rule.waitUntil(15_000) { rule.waitForIdle(); authed != null }
        return authed!!
    }

    @Test
    fun phoneCodeSignsInAndRegistersThePushToken() {
        // "+79" followed by nine digits from nanoTime, zero-padded. For example, a remainder of
        // 123456 gives +79000123456.
        val phone = "+79" + (System.nanoTime() % 1_000_000_000).toString().padStart(9, '0')
        show()
        type("Телефон", phone)
        click("Получить код")
        waitText("Код: ", substring = true)
        val hint = rule.onNode(hasText("Код: ", substring = true)).fetchSemanticsNode()
            .config[SemanticsProperties.Text].joinToString { it.text }
        // The code is read back from the hint text the screen shows after the request.
        val code = hint.substringAfter("Код: ").trim()

        // Any code other than the real one must be refused: 000000 is used unless that is the real
        // code.
        type("Код", if (code == "000000") "111111" else "000000")
        click("Войти")
        waitText("Неверный код")

        type("Код", code)
        type("Имя", "Phone User")
        click("Войти")
        val user = signedIn()
        assertEquals(phone, user.phone)
        assertEquals("Phone User", user.name)
        val q = URLEncoder.encode(user.email, "UTF-8")
        // The token list is read straight from the server to check that sign-in also registered a
        // push token.
        val tokens = JSONObject(URL("${BuildConfig.WEB_BASE_URL}/api/device/fcm-token?email=$q").readText())
            .getJSONArray("tokens")
        assertTrue(tokens.getJSONObject(0).getString("token").isNotBlank())
    }

    @Test
    fun registerRefusesMismatchedPasswordsThenRegisters() {
        val email = "r${System.nanoTime()}@t.local"
        show()
        click("Вход по email")
        click("Нет аккаунта? Регистрация")
        type("Имя", "Reg User")
        type("Email", email)
        type("Пароль", "secret1")
        type("Повторите пароль", "secret2")
        click("Зарегистрироваться")
        waitText("Пароли не совпадают")

        type("Повторите пароль", "secret1")
        click("Зарегистрироваться")
        assertEquals(email, signedIn().email)
        // The registered password must work for a fresh login.
        assertTrue(ApiClient().login(email, "secret1") is ru.elvinex.mobile.data.ApiResult.Ok)
    }

    @Test
    fun emailLoginRefusesAnEmptyPasswordThenSignsIn() {
        val email = "l${System.nanoTime()}@t.local"
        ApiClient().register(name = "Login User", email = email, password = "pw123", voucher = "")
        show()
        click("Вход по email")
        type("Email", email)
        click("Войти")
        // The password is still empty, so the form must refuse before signing in.
        waitText("Заполните все поля")

        type("Пароль", "pw123")
        click("Войти")
        val user = signedIn()
        assertEquals(email, user.email)
        assertEquals("Login User", user.name)
    }

    @Test
    fun continueWithoutServerGivesTheAlias() {
        show()
        // Surrounding spaces must be trimmed, so " Lone " arrives as "Lone".
        type("Имя без сервера", " Lone ")
        click("Продолжить без сервера")
        rule.waitForIdle()
        assertEquals("Lone", offlineAlias)
    }
}
