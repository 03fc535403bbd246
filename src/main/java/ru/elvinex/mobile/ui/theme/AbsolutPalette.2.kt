package ru.elvinex.mobile.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Without a provider this resolves to the light palette; a static local recomposes the whole
 * subtree when its value changes.
 */
val LocalAbsolutPalette = staticCompositionLocalOf { AbsolutThemes.light }

@Composable
fun absolutPalette(): AbsolutPalette = LocalAbsolutPalette.current
