/*
 * Holds one native call's UI state as immutable values, starting in the ringing phase with
 * recording idle unless given otherwise.
 */
package ru.elvinex.mobile.ui.chat

data class NativeCallUi(
    val callId: String,
    val peerEmail: String,
    val peerName: String,
    val chatId: String,
    val video: Boolean,
    val incoming: Boolean,
    val status: String,
    val phase: NativeCallPhase = NativeCallPhase.Ringing,
    val recordUi: NativeCallRecordUi = NativeCallRecordUi.Idle,
    val recordConsentFrom: String = ""
)
