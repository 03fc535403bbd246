package ru.elvinex.mobile.ui.i18n

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Falls back to UiStrings.ru without a provider; changing it recomposes everything beneath.
 */
val LocalUiStrings = staticCompositionLocalOf { UiStrings.ru }

@Composable
fun uiStrings(): UiStrings = LocalUiStrings.current
