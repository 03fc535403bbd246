/*
 * A single activity that asks for the app's foreground service on every creation and then hosts
 * the Compose UI, AppRoot inside ElvinexTheme.
 */
package ru.elvinex.mobile

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.content.ContextCompat
import ru.elvinex.mobile.ui.AppRoot
import ru.elvinex.mobile.ui.theme.ElvinexTheme

/** Единственная активность: оболочка Compose; новые интенты (push, ссылки, звонок) ловит AppRoot. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ContextCompat.startForegroundService(this, Intent(this, ElvinexForegroundService::class.java))
        setContent { ElvinexTheme { AppRoot() } }
    }
}
