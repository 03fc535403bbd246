/*
 * Builds a Material 3 light color scheme from a small set of named colors and wraps composable
 * content in it through ElvinexTheme.
 */
package ru.elvinex.mobile.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val absolutBgTop = Color(0xFFF3F6FB)
val absolutBgMid = Color(0xFFE9EEF6)
val absolutBgBottom = Color(0xFFDDE5F0)
val absolutTitle = Color(0xFF2A3A4A)
val absolutMuted = Color(0xFF7A8A9A)
val absolutCard = Color(0xFFFFFFFF)
val absolutStroke = Color(0x1A2A3A4A)

/**
 * Several roles share one color: absolutTitle fills primary, onBackground and onSurface, so
 * changing it moves all three together.
 */
private val LightColors = lightColorScheme(
    primary = absolutTitle,
    onPrimary = Color.White,
    secondary = absolutMuted,
    onSecondary = Color.White,
    background = absolutBgTop,
    onBackground = absolutTitle,
    surface = absolutCard,
    onSurface = absolutTitle,
    surfaceVariant = absolutBgMid,
    onSurfaceVariant = absolutMuted,
    outline = absolutStroke
)

@Composable
fun ElvinexTheme(content: @Composable () -> Unit) {
    // Always applies LightColors, and nothing in this call reads the palettes in AbsolutThemes.
    MaterialTheme(colorScheme = LightColors, content = content)
}
