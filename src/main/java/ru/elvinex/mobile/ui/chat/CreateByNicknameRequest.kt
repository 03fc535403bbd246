/*
 * Asks the controller to create a chat for a nickname, then passes the new ChatItem to thenForward
 * on success or stores the failure message in error.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.MutableState
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.data.ChatController
import ru.elvinex.mobile.data.ChatItem

internal suspend fun CreateByNicknameRequest(
    controller: ChatController,
    nick: String,
    thenForward: (ChatItem) -> Unit,
    forwardBusy: MutableState<Boolean>,
    error: MutableState<String?>
) {
    forwardBusy.value = true
    when (val result = controller.createByNickname(nick)) {
        is ApiResult.Ok -> thenForward(result.data)
        is ApiResult.Err -> error.value = result.message
    }
    // Runs after either result branch, so the busy flag drops once the request has finished.
    forwardBusy.value = false
}
