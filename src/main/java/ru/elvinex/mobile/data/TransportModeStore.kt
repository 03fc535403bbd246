/*
 * Saves the chosen TransportMode by its id in private SharedPreferences and reads it back, giving
 * AUTO when nothing or an unknown id is stored.
 */
package ru.elvinex.mobile.data

import android.content.Context
import android.content.SharedPreferences

class TransportModeStore(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("elvinex_transport", Context.MODE_PRIVATE)

    fun get(): TransportMode = TransportMode.fromId(prefs.getString(KEY_MODE, TransportMode.AUTO.id))

    fun set(mode: TransportMode) {
        prefs.edit().putString(KEY_MODE, mode.id).apply()
    }

    companion object {
        private const val KEY_MODE = "mode"
    }
}
