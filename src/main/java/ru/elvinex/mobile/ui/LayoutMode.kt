package ru.elvinex.mobile.ui

/** Режим компоновки: авто, принудительно телефон или планшет. */
enum class LayoutMode { Auto, Phone, Tablet }

/** Stored layout mode ("auto" / "phone" / "tablet", see AppSettingsStore.normalizeLayoutMode) as a LayoutMode. */
fun parseLayoutMode(raw: String): LayoutMode =
    when (raw) {
        "phone" -> LayoutMode.Phone
        "tablet" -> LayoutMode.Tablet
        else -> LayoutMode.Auto
    }
