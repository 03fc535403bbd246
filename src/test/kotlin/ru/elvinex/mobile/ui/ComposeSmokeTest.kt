package ru.elvinex.mobile.ui

import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.elvinex.mobile.ui.theme.ElvinexTheme

@RunWith(RobolectricTestRunner::class)
class ComposeSmokeTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun shows() {
        rule.setContent { ElvinexTheme { Text("Привет") } }
        rule.onNodeWithText("Привет").assertIsDisplayed()
    }
}
