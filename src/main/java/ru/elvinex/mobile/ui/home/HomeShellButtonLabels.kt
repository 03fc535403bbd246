/*
 * Holds the Compose content of two home-screen buttons, each a single semibold Text placed in the
 * button's RowScope.
 */
package ru.elvinex.mobile.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/** Содержимое кнопок домашнего экрана. */
internal val openFullVersionLabel: @Composable RowScope.() -> Unit =
  @Composable
  { Text("Открыть полную версию", fontWeight = FontWeight.SemiBold) }

/**
 * Sign-out button label, styled the same as the full-version label.
 */
internal val logoutLabel: @Composable RowScope.() -> Unit =
  @Composable { Text("Выйти", fontWeight = FontWeight.SemiBold) }
