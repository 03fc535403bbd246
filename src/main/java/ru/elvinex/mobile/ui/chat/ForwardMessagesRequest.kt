/*
 * Forwards messages from the active chat to targetId through the controller, labelling them with
 * sender and recipient handles. On success it clears showForward, selectMode and selectedIds,
 * shows a hint and points openChatId at the target. On failure it only sets error.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.MutableState
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.data.ChatController
import ru.elvinex.mobile.data.ChatItem
import ru.elvinex.mobile.data.ChatMessage
import ru.elvinex.mobile.data.UserSession

internal suspend fun ForwardMessagesRequest(
    user: UserSession,
    activeChat: ChatItem,
    controller: ChatController,
    targetId: String,
    toForward: List<ChatMessage>,
    forwardBusy: MutableState<Boolean>,
    showForward: MutableState<Boolean>,
    selectMode: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>,
    actionHint: MutableState<String?>,
    openChatId: MutableState<String?>,
    error: MutableState<String?>
) {
    forwardBusy.value = true
    val nickname = user.nickname.removePrefix("@")
    // The sender handle falls back from the nickname to the name, then to the literal "user". For
    // example, a nickname of "@" with the name "Ann" gives "@Ann".
    val fromHandle = "@" + nickname.ifBlank { user.name.ifBlank { "user" } }
    val targetNickname = activeChat.nickname.removePrefix("@")
    // The recipient handle uses the chat nickname without its leading @, or the chat title when
    // that nickname is blank.
    val toHandle = "@" + targetNickname.ifBlank { activeChat.title }
    when (val fwd = controller.forwardMessages(activeChat.id, targetId, toForward, fromHandle, toHandle)) {
        is ApiResult.Ok -> {
            showForward.value = false
            selectMode.value = false
            selectedIds.value = emptySet()
            actionHint.value = "Переслано"
            openChatId.value = targetId
        }
        is ApiResult.Err -> error.value = fwd.message
    }
    forwardBusy.value = false
}
