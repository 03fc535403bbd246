package ru.elvinex.mobile.ui

/** Режим компоновки: авто, принудительно телефон или планшет. */
enum class LayoutMode { Auto, Phone, Tablet }

/** Значение [ru.elvinex.mobile.data.AppSettingsStore.layoutMode] ("auto" / "phone" / "tablet"). */
fun parseLayoutMode(raw: String): LayoutMode = when (raw) {
    "phone" -> LayoutMode.Phone
    "tablet" -> LayoutMode.Tablet
    else -> LayoutMode.Auto
}
