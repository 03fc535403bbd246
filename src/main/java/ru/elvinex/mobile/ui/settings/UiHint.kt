/*
 * Returns a confirmation string for a language code; any unlisted code gets the Russian text.
 */
package ru.elvinex.mobile.ui.settings

/** Подпись о фактически применённом языке. */
internal object UiHint {
    fun langSavedFor(lang: String): String =
        when (lang) {
            "en" -> "Language applied"
            "hi" -> "भाषा लागू हो गई"
            "zh" -> "语言已应用"
            else -> "Язык применён"
        }
}
