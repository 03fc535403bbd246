/*
 * Passes an incoming call's JSON payload unchanged to ChatController's onIncomingCall.
 */
package ru.elvinex.mobile.data

import org.json.JSONObject

internal fun ChatController.notifyIncomingCall(payload: JSONObject) {
    onIncomingCall(payload)
}
