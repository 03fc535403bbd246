/*
 * Holds the details of one recorded call and sends them to the API client in one suspend call,
 * returning its result unchanged.
 */
package ru.elvinex.mobile.ui.chat

import java.io.File
import ru.elvinex.mobile.data.ApiClient
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.data.UserSession

internal class CallRecordUpload(
    private val api: ApiClient,
    private val user: UserSession,
    private val call: NativeCallUi,
    private val file: File,
    private val fileName: String,
    private val startedAt: Long,
    private val durationMs: Long
) {
    suspend fun upload(): ApiResult<Unit> {
        // The sender comes from the session and the peer and chat come from the call; the media
        // type is always WAV.
        return api.uploadCallRecord(
            user.email,
            call.peerEmail,
            call.chatId,
            file,
            fileName,
            "audio/wav",
            startedAt,
            durationMs
        )
    }
}
