package ru.elvinex.mobile.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val AbsolutBgTop = Color(0xFFF3F6FB)
val AbsolutBgMid = Color(0xFFE9EEF6)
val AbsolutBgBottom = Color(0xFFDDE5F0)
val AbsolutTitle = Color(0xFF2A3A4A)
val AbsolutMuted = Color(0xFF7A8A9A)
val AbsolutCard = Color(0xFFFFFFFF)
/**
 * Alpha 0x1A is about 10%, so outlines are a faint tint of the title color.
 */
val AbsolutStroke = Color(0x1A2A3A4A)

/**
 * Roles not set here keep the lightColorScheme defaults.
 */
private val LightColors = lightColorScheme(
    primary = AbsolutTitle,
    onPrimary = Color.White,
    secondary = AbsolutMuted,
    onSecondary = Color.White,
    background = AbsolutBgTop,
    onBackground = AbsolutTitle,
    surface = AbsolutCard,
    onSurface = AbsolutTitle,
    surfaceVariant = AbsolutBgMid,
    onSurfaceVariant = AbsolutMuted,
    outline = AbsolutStroke
)

@Composable
fun ElvinexTheme(content: @Composable () -> Unit) {
    // This sets only the Material scheme, so absolutPalette() here still falls back to light.
    MaterialTheme(colorScheme = LightColors, content = content)
}
