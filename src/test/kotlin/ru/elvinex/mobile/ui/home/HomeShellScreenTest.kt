/*
 * Renders HomeShellScreen for a fixed session and checks that the greeting and email are shown and
 * that each button calls its own callback exactly once.
 */
package ru.elvinex.mobile.ui.home

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.elvinex.mobile.data.UserSession
import ru.elvinex.mobile.ui.theme.ElvinexTheme

@RunWith(RobolectricTestRunner::class)
class HomeShellScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun greetsAndCallsItsCallbacks() {
        var web = 0
        var logout = 0
        // A blank nickname; the assertion below expects the greeting to fall back to the name as
        // "@Anna".
        val user = UserSession(email = "anna@t.local", nickname = " ", name = "Anna")
        rule.setContent { ElvinexTheme { HomeShellScreen(user, onOpenLegacyWeb = { web++ }, onLogout = { logout++ }) } }
        rule.onNodeWithText("@Anna").assertIsDisplayed()
        rule.onNodeWithText("anna@t.local").assertIsDisplayed()
        rule.onNodeWithText("ОТКРЫТЬ ВЕБ‑ВЕРСИЮ").performClick()
        rule.onNodeWithText("ВЫЙТИ").performClick()
        // Comparing the two counters as a pair checks both in one assertion.
        assertEquals(1 to 1, web to logout)
    }
}
