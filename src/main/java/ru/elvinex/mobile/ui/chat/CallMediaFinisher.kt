/*
 * Callable form of finishCallMedia that takes the notifyPeer flag at call time and fixes all
 * eleven other arguments at construction. It holds the same values as CallMediaDisposable, in the
 * same order, so both paths end call media through one function with matching state.
 */
package ru.elvinex.mobile.ui.chat

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import ru.elvinex.mobile.call.CallAudioRecorder
import ru.elvinex.mobile.call.NativeWebRtcCall
import ru.elvinex.mobile.data.ApiClient
import ru.elvinex.mobile.data.ChatController
import ru.elvinex.mobile.data.UserSession

internal class CallMediaFinisher(
    private val callRecorder: CallAudioRecorder,
    private val webRtcRef: Array<NativeWebRtcCall?>,
    private val context: Context,
    private val nativeCall: MutableState<NativeCallUi?>,
    private val recordRequestPending: MutableState<Boolean>,
    private val micMutedByRecordConsent: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val controller: ChatController,
    private val api: ApiClient,
    private val user: UserSession,
    private val actionHint: MutableState<String?>
) : (Boolean) -> Unit {
    override fun invoke(notifyPeer: Boolean) {
        finishCallMedia(
            callRecorder, webRtcRef, context, nativeCall, recordRequestPending, micMutedByRecordConsent,
            scope, controller, api, user, actionHint, notifyPeer
        )
    }
}
