/*
 * Maps each message transport to a stored id and a display label.
 */
package ru.elvinex.mobile.data

import java.util.Locale

enum class TransportMode(val id: String, val label: String) {
    AUTO("auto", "Авто"),
    WIFI("wifi", "Wi\u2011Fi"),
    BLUETOOTH("bt", "BT"),
    SERVER("server", "Сервер"),
    ;

    companion object {
        fun fromId(raw: String?): TransportMode {
            // A null or unknown id falls back to AUTO; " WiFi " matches WIFI.
            val normalized = raw?.trim()?.lowercase(Locale.ROOT).orEmpty()
            return entries.firstOrNull { it.id == normalized } ?: AUTO
        }
    }
}
