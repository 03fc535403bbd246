/*
 * Holds four fixed color palettes as singleton values and maps a theme id string to one of them
 * through of, which falls back to the light palette. Each palette is built positionally from a
 * name string followed by twenty-two colors, so each color's role comes only from its slot in the
 * AbsolutPalette constructor. Every property is a val initialized once with the object, so all
 * callers share the same palette instances.
 */
package ru.elvinex.mobile.ui.theme

import androidx.compose.ui.graphics.Color

object AbsolutThemes {
    /**
     * The arguments are positional, so adding or reordering a color means changing the same slot
     * in every palette here, or the themes will disagree about which color fills which role.
     */
    val light = AbsolutPalette(
        "light",
        Color(0xFFF7FBFF),
        Color(0xFFE8F5FF),
        Color(0xFFDFF3FF),
        Color(0xFF1C3557),
        Color(0xFF3A5F87),
        Color(0xDBFFFFFF),
        Color(0xFF0F2348),
        Color(0xFF122B57),
        Color(0xFFF2F8FF),
        Color(0x287CBBFF),
        Color(0xFF62B6FF),
        Color(0xFF8698FF),
        Color(0xF2FFFFFF),
        Color(0xFF31557D),
        Color(0xBFFFFFFF),
        Color(0xFF264B76),
        Color(0xF2FFFFFF),
        Color(0xFF2B4B75),
        Color(0x8094BADE),
        Color(0xFFFFFFFF),
        Color(0xFFF7FBFF),
        Color(0xFFEEF6FF)
    )

    /**
     * The name argument repeats the id that of matches on; light is the exception, because of
     * reaches it only through its else branch.
     */
    val sunset = AbsolutPalette(
        "sunset",
        Color(0xFFFFE9D8),
        Color(0xFFFFE2C9),
        Color(0xFFFFD6BB),
        Color(0xFF5F3C2E),
        Color(0xFF8A5C3B),
        Color(0xF2FFF6EB),
        Color(0xFF8E5A3C),
        Color(0xFFA66B48),
        Color(0xFFFFF8F0),
        Color(0x33FFDFC4),
        Color(0xFFE3A06A),
        Color(0xFFD38658),
        Color(0xF2FFFBF7),
        Color(0xFF7A4B2F),
        Color(0xEBFFF2E6),
        Color(0xFF7A4C2F),
        Color(0xF7FFF5E9),
        Color(0xFF6D452B),
        Color(0x94E6B385),
        Color(0xFFFFFBF6),
        Color(0xFFFFF5EB),
        Color(0xFFFFEEDF)
    )

    val dawn = AbsolutPalette(
        "dawn",
        Color(0xFFFFEAF3),
        Color(0xFFFFDCEB),
        Color(0xFFFFD0E3),
        Color(0xFF6D3252),
        Color(0xFF965179),
        Color(0xF2FFF4FB),
        Color(0xFF9D4D77),
        Color(0xFFB5638D),
        Color(0xFFFFF7FB),
        Color(0x33FFD1E7),
        Color(0xFFE48EC1),
        Color(0xFFD97AAC),
        Color(0xF5FFFAFD),
        Color(0xFF7D4564),
        Color(0xEBFFEDF7),
        Color(0xFF814868),
        Color(0xF7FFF5FB),
        Color(0xFF6F3D5A),
        Color(0x94E3A9C9),
        Color(0xFFFFFCFD),
        Color(0xFFFFF5FA),
        Color(0xFFFFECF4)
    )

    val night = AbsolutPalette(
        "night",
        Color(0xFF0D1D34),
        Color(0xFF0A1427),
        Color(0xFF081020),
        Color(0xFFD7E9FF),
        Color(0xFFCBE3FF),
        Color(0xE60E1A2D),
        Color(0xFF081225),
        Color(0xFF0B1A31),
        Color(0xFFF0F6FF),
        Color(0x339BC1E8),
        Color(0xFF2B588A),
        Color(0xFF324F78),
        Color(0xF70F2035),
        Color(0xFFD8EBFF),
        Color(0xE6172A44),
        Color(0xFFD2E6FF),
        Color(0xF2111F34),
        Color(0xFFD9E9FF),
        Color(0x806D96C4),
        Color(0xFF17304F),
        Color(0xFF142943),
        Color(0xFF112238)
    )

    /**
     * Matching is case-insensitive, so "Night" or "SUNSET" resolve. The ids "light" and "", and
     * any unknown id, all fall through to else and return light, so this lookup never throws.
     */
    fun of(themeId: String): AbsolutPalette = when (themeId.lowercase()) {
        "sunset" -> sunset
        "dawn" -> dawn
        "night" -> night
        else -> light
    }
}
