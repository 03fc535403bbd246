/*
 * A do-nothing handler for any place that needs a JSON event callback.
 */
package ru.elvinex.mobile.ui.chat

import org.json.JSONObject

internal object IgnoreChatJsonEvent : (JSONObject) -> Unit {
    // Events are ignored.
    override fun invoke(event: JSONObject) {
    }
}
