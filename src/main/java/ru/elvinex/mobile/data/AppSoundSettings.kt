/*
 * Sound preferences whose defaults match those AppSettingsStore returns for missing keys.
 */
package ru.elvinex.mobile.data

data class AppSoundSettings(
    val silent: Boolean = false,
    val messageTone: String = "classic",
    val callTone: String = "classic",
    val scheduleTimezone: String = ""
)
