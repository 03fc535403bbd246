/*
 * Passes an incoming call payload to the pending store as JSON text.
 */
package ru.elvinex.mobile.ui

import org.json.JSONObject
import ru.elvinex.mobile.PendingIncomingCallStore

internal val incomingCallPayloadSaver: (JSONObject) -> Unit = { incomingPayload ->
    PendingIncomingCallStore.setJson(incomingPayload.toString())
}
