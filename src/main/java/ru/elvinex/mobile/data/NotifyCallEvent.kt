/*
 * Forwards a named call event and its JSON payload, unchanged, to ChatController's onCallEvent.
 */
package ru.elvinex.mobile.data

import org.json.JSONObject

internal fun ChatController.notifyCallEvent(event: String, payload: JSONObject) {
    onCallEvent(event, payload)
}
