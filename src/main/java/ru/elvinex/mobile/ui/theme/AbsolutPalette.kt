/*
 * Defines one theme's colour set and derives vertical gradient brushes for the content area,
 * sidebar and chat cover; composables obtain the active palette from a static composition local.
 */
package ru.elvinex.mobile.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Цвета палитры одной темы и построенные из них градиенты.
 */
data class AbsolutPalette(
    val id: String,
    // фон рабочей области
    val bgTop: Color,
    val bgMid: Color,
    val bgBottom: Color,
    // типографика
    val title: Color,
    val muted: Color,
    val card: Color,
    // нав-рейл
    val sidebarTop: Color,
    val sidebarBottom: Color,
    val sidebarLabel: Color,
    val sidebarActive: Color,
    // чат: пузыри/чипы
    val msgOutTop: Color,
    val msgOutBottom: Color,
    val msgIn: Color,
    val msgInText: Color,
    val chipBg: Color,
    val chipText: Color,
    // «Настройки» в чате
    val settingsBg: Color,
    val settingsText: Color,
    val settingsBorder: Color,
    // обложка переписки
    val chatDetailTop: Color,
    val chatDetailMid: Color,
    val chatDetailBottom: Color,
) {
    /**
     * A getter, not a stored value, so a fresh brush is built on every access, and data-class
     * equality and copy() ignore it.
     */
    val contentBrush: Brush get() = Brush.verticalGradient(listOf(bgTop, bgMid, bgBottom))

    val sidebarBrush: Brush get() = Brush.verticalGradient(listOf(sidebarTop, sidebarBottom))

    val chatDetailBrush: Brush
        get() = Brush.verticalGradient(listOf(chatDetailTop, chatDetailMid, chatDetailBottom))
}

/**
 * Being static, a changed provided palette recomposes the whole provided subtree rather than only
 * readers; with no provider, the light palette is used.
 */
val LocalAbsolutPalette = staticCompositionLocalOf { AbsolutThemes.light }

@Composable
fun absolutPalette(): AbsolutPalette = LocalAbsolutPalette.current
