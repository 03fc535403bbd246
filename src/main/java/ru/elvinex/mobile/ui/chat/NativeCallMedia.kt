package ru.elvinex.mobile.ui.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.elvinex.mobile.audio.AbsolutTonePlayer
import ru.elvinex.mobile.call.CallAudioRecorder
import ru.elvinex.mobile.call.NativeWebRtcCall
import ru.elvinex.mobile.data.ApiClient
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.data.AppSettingsStore
import ru.elvinex.mobile.data.ChatController
import ru.elvinex.mobile.data.ChatItem
import ru.elvinex.mobile.data.UserSession

/**
 * Звонки идут через сокет сервера, поэтому с узлом mesh (адрес @local) позвонить нельзя.
 */
internal fun callAllowedForChat(chat: ChatItem, context: Context): Boolean {
    val peer = chat.peerEmail.trim().lowercase()
    if (peer.isNotBlank() && !peer.endsWith("@local")) return true
    Toast.makeText(context, "Звонки доступны только через сервер", Toast.LENGTH_SHORT).show()
    return false
}

internal fun tryCall(chat: ChatItem, context: Context, onCall: () -> Unit) {
    if (callAllowedForChat(chat, context)) onCall()
}

/** Исходящий звонок: call:start собеседнику, overlay звонит, пока он не ответит (гудки). */
internal fun beginOutgoingCall(
    context: Context,
    controller: ChatController,
    user: UserSession,
    onImmersiveChatChanged: (Boolean) -> Unit,
    nativeCall: MutableState<NativeCallUi?>,
    chat: ChatItem,
    video: Boolean,
) {
    if (nativeCall.value != null || !callAllowedForChat(chat, context)) return
    val callId = UUID.randomUUID().toString()
    val fromName = user.nickname.ifBlank { user.name }.ifBlank { user.email }
    if (!controller.emitCallStart(chat.peerEmail, callId, chat.id, fromName, if (video) "video" else "audio")) {
        Toast.makeText(context, "Нет соединения с сервером", Toast.LENGTH_SHORT).show()
        return
    }
    nativeCall.value = NativeCallUi(callId, chat.peerEmail, chat.title, chat.id, video, incoming = false, status = "Вызов…")
    onImmersiveChatChanged(true)
    AbsolutTonePlayer.playOutgoingRingback(context)
}

/** call:incoming: overlay с «Принять»/«Отклонить» и тон вызова из настроек звука. */
internal fun showIncomingNativeCall(payload: JSONObject, context: Context, user: UserSession, nativeCall: MutableState<NativeCallUi?>) {
    val callId = payload.optString("callId")
    if (callId.isBlank() || nativeCall.value != null) return
    nativeCall.value = NativeCallUi(
        callId = callId,
        peerEmail = payload.optString("fromEmail"),
        peerName = payload.optString("fromName"),
        chatId = payload.optString("chatId"),
        video = payload.optString("media") == "video",
        incoming = true,
        status = "Звонит…",
    )
    val sound = AppSettingsStore(context).sound(user.email)
    if (!sound.silent) AbsolutTonePlayer.ringCallBurst(context, sound.callTone)
}

/** События звонка из сокета (ChatController.onCallEvent) для текущего звонка. */
internal fun onNativeCallEvent(
    event: String,
    payload: JSONObject,
    callRecorder: CallAudioRecorder,
    webRtcRef: Array<NativeWebRtcCall?>,
    context: Context,
    nativeCall: MutableState<NativeCallUi?>,
    recordRequestPending: MutableState<Boolean>,
    micMutedByRecordConsent: MutableState<Boolean>,
    scope: CoroutineScope,
    controller: ChatController,
    api: ApiClient,
    user: UserSession,
    actionHint: MutableState<String?>,
) {
    val call = nativeCall.value ?: return
    if (payload.optString("callId") != call.callId) return
    when (event) {
        "call:waiting" -> nativeCall.value = call.copy(status = "Ожидание ответа…")
        "call:accepted" -> {
            webRtcRef[0] = NativeWebRtcCall(context, controller, call.peerEmail, call.callId, call.video, callRecorder)
                .also { it.startOffer() }
            nativeCall.value = call.copy(phase = NativeCallPhase.Active, status = "Идёт разговор")
        }
        "call:signal" -> payload.optJSONObject("signal")?.let { webRtcRef[0]?.handleSignal(it) }
        "call:rejected", "call:timeout", "call:ended" -> {
            actionHint.value = when {
                event == "call:timeout" -> "Нет ответа"
                payload.optString("reason") == "blocked" -> "Собеседник не принимает ваши звонки"
                event == "call:rejected" -> "Звонок отклонён"
                else -> "Звонок завершён"
            }
            finishCallMedia(
                callRecorder, webRtcRef, context, nativeCall, recordRequestPending, micMutedByRecordConsent,
                scope, controller, api, user, actionHint, false,
            )
        }
        // Пока нет согласия на запись, микрофон выключен.
        "call:record:request" -> {
            micMutedByRecordConsent.value = true
            webRtcRef[0]?.setMicMuted(true)
            nativeCall.value = call.copy(recordUi = NativeCallRecordUi.ConsentNeeded, recordConsentFrom = payload.optString("fromEmail"))
        }
        // Пишет тот, кто просил запись.
        "call:record:started" -> {
            if (recordRequestPending.value) {
                recordRequestPending.value = false
                callRecorder.start()
            }
            nativeCall.value = call.copy(recordUi = NativeCallRecordUi.Recording)
        }
    }
}

/**
 * Конец звонка: гасит тон, соединение и overlay, останавливает запись и отправляет её на сервер.
 * notifyPeer: сказать собеседнику (call:reject на входящий, который ещё звонит, иначе call:end).
 */
internal fun finishCallMedia(
    callRecorder: CallAudioRecorder,
    webRtcRef: Array<NativeWebRtcCall?>,
    context: Context,
    nativeCall: MutableState<NativeCallUi?>,
    recordRequestPending: MutableState<Boolean>,
    micMutedByRecordConsent: MutableState<Boolean>,
    scope: CoroutineScope,
    controller: ChatController,
    api: ApiClient,
    user: UserSession,
    actionHint: MutableState<String?>,
    notifyPeer: Boolean,
) {
    val call = nativeCall.value
    AbsolutTonePlayer.stop()
    if (notifyPeer && call != null) {
        if (call.incoming && call.phase == NativeCallPhase.Ringing) controller.emitCallReject(call.peerEmail, call.callId)
        else controller.emitCallHangup(call.peerEmail, call.callId)
    }
    webRtcRef[0]?.close()
    webRtcRef[0] = null
    nativeCall.value = null
    recordRequestPending.value = false
    micMutedByRecordConsent.value = false
    if (call != null) uploadCallRecord(callRecorder, call, scope, api, user, actionHint)
}

/** Останавливает запись (если шла) и отправляет WAV в /api/call-record/temp. */
private fun uploadCallRecord(
    callRecorder: CallAudioRecorder,
    call: NativeCallUi,
    scope: CoroutineScope,
    api: ApiClient,
    user: UserSession,
    actionHint: MutableState<String?>,
) {
    val startedAt = callRecorder.startedAt
    val (file, durationMs) = callRecorder.stop(discard = false) ?: return
    scope.launch {
        val result = withContext(Dispatchers.IO) {
            CallRecordUpload(api, user, call, file, file.name, startedAt, durationMs).upload().also { file.delete() }
        }
        actionHint.value = when (result) {
            is ApiResult.Ok -> "Запись разговора сохранена"
            is ApiResult.Err -> result.message
        }
    }
}

/**
 * Overlay звонка, пока nativeCall не null, с кнопками: принять, отклонить/завершить, запись и
 * согласие на неё, видео. Уход с экрана завершает звонок (CallMediaDisposable).
 */
@Composable
internal fun NativeCallLayer(
    callRecorder: CallAudioRecorder,
    webRtcRef: Array<NativeWebRtcCall?>,
    context: Context,
    nativeCall: MutableState<NativeCallUi?>,
    recordRequestPending: MutableState<Boolean>,
    micMutedByRecordConsent: MutableState<Boolean>,
    scope: CoroutineScope,
    controller: ChatController,
    api: ApiClient,
    user: UserSession,
    actionHint: MutableState<String?>,
) {
    DisposableEffect(Unit) {
        CallMediaDisposable(
            callRecorder, webRtcRef, context, nativeCall, recordRequestPending, micMutedByRecordConsent,
            scope, controller, api, user, actionHint,
        )
    }
    val call = nativeCall.value ?: return
    // Гудки и тон вызова смолкают, когда звонок принят.
    if (call.phase == NativeCallPhase.Active) DisposableEffect(call.callId, effect = StopAbsolutTonePlayer)
    val finish = remember(controller) {
        CallMediaFinisher(
            callRecorder, webRtcRef, context, nativeCall, recordRequestPending, micMutedByRecordConsent,
            scope, controller, api, user, actionHint,
        )
    }
    NativeCallFullscreenDialog(
        call = call,
        onAccept = {
            if (controller.emitCallAccept(call.peerEmail, call.callId)) {
                webRtcRef[0] = NativeWebRtcCall(context, controller, call.peerEmail, call.callId, call.video, callRecorder)
                nativeCall.value = call.copy(phase = NativeCallPhase.Active, status = "Идёт разговор")
            }
        },
        onHangup = { finish(true) },
        onRecordToggle = {
            if (call.recordUi == NativeCallRecordUi.Idle) {
                if (controller.emitCallRecordRequest(call.peerEmail, call.callId)) {
                    recordRequestPending.value = true
                    nativeCall.value = call.copy(recordUi = NativeCallRecordUi.WaitingPeer)
                }
            } else {
                uploadCallRecord(callRecorder, call, scope, api, user, actionHint)
                nativeCall.value = call.copy(recordUi = NativeCallRecordUi.Idle)
            }
        },
        onRecordApprove = {
            controller.emitCallRecordApprove(call.peerEmail, call.callId)
            micMutedByRecordConsent.value = false
            webRtcRef[0]?.setMicMuted(false)
        },
        onBindRenderers = { local, remote -> webRtcRef[0]?.bindRenderers(local, remote) },
    )
}
