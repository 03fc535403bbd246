package ru.elvinex.mobile.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import ru.elvinex.mobile.ui.theme.absolutMuted
import ru.elvinex.mobile.ui.theme.absolutTitle

// Shared, non-capturing text button contents of the auth screen.
internal object `ComposableSingletons$AuthScreenKt` {
    /**
     * Not tracked (false) since the block captures nothing, so one instance serves every use; the
     * integer is its group key, distinct among these five.
     */
    internal var lambda_1: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -1721397993,
        false,
        @Composable fun RowScope.() {
            // Only this button uses absolutTitle; the other four are drawn in absolutMuted.
            Text(
                text = "Изменить номер",
                color = absolutTitle,
            )
        },
    ) as @Composable RowScope.() -> Unit

    /**
     * The cast turns the returned composable lambda back into the RowScope receiver type that
     * button content slots take.
     */
    internal var lambda_2: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -198274752,
        false,
        @Composable fun RowScope.() {
            Text(
                text = "Отправить код ещё раз",
                color = absolutMuted,
            )
        },
    ) as @Composable RowScope.() -> Unit

    internal var lambda_3: @Composable RowScope.() -> Unit = composableLambdaInstance(
        618990907,
        false,
        @Composable fun RowScope.() {
            Text(
                text = "Вход по email",
                color = absolutMuted,
            )
        },
    ) as @Composable RowScope.() -> Unit

    internal var lambda_4: @Composable RowScope.() -> Unit = composableLambdaInstance(
        599077362,
        false,
        @Composable fun RowScope.() {
            Text(
                text = "Вход по телефону",
                color = absolutMuted,
            )
        },
    ) as @Composable RowScope.() -> Unit

    internal var lambda_5: @Composable RowScope.() -> Unit = composableLambdaInstance(
        1422896440,
        false,
        @Composable fun RowScope.() {
            Text(
                text = "Продолжить без сервера",
                color = absolutMuted,
            )
        },
    ) as @Composable RowScope.() -> Unit
}
