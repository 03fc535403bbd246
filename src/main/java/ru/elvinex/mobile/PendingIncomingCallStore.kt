package ru.elvinex.mobile

/**
 * The incoming call that a push or the socket announced and the site has not taken yet, as JSON
 * text; an empty string when there is none.
 */
object PendingIncomingCallStore {
    @Volatile
    private var json: String = ""

    fun setJson(value: String) {
        json = value
    }

    fun peekJson(): String = json

    fun clear() {
        json = ""
    }
}
