package ru.elvinex.mobile.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.elvinex.mobile.ui.theme.absolutMuted
import ru.elvinex.mobile.ui.theme.absolutTitle

// Shared, non-capturing text button contents of the auth screen.
internal object AuthTextButtonLabels {
    /**
     * The blocks capture nothing, so one instance serves every use.
     */
    internal var changeNumberLabel: @Composable RowScope.() -> Unit = @Composable {
            // Only this button uses absolutTitle; the other four are drawn in absolutMuted.
            Text(
                text = "Изменить номер",
                color = absolutTitle,
            )
        }

    /**
     * Typed with the RowScope receiver that button content slots take.
     */
    internal var resendCodeLabel: @Composable RowScope.() -> Unit = @Composable {
            Text(
                text = "Отправить код ещё раз",
                color = absolutMuted,
            )
        }

    internal var emailSignInLabel: @Composable RowScope.() -> Unit = @Composable {
            Text(
                text = "Вход по email",
                color = absolutMuted,
            )
        }

    internal var phoneSignInLabel: @Composable RowScope.() -> Unit = @Composable {
            Text(
                text = "Вход по телефону",
                color = absolutMuted,
            )
        }

    internal var offlineJoinLabel: @Composable RowScope.() -> Unit = @Composable {
            Text(
                text = "Продолжить без сервера",
                color = absolutMuted,
            )
        }
}
