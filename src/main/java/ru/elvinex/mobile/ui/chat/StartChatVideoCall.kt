package ru.elvinex.mobile.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import ru.elvinex.mobile.data.ChatController
import ru.elvinex.mobile.data.ChatItem
import ru.elvinex.mobile.data.UserSession

/** Starts an outgoing video call for the chat. */
internal class StartChatVideoCall(
    private val chat: ChatItem,
    private val context: Context,
    private val controller: ChatController,
    private val user: UserSession,
    private val onImmersiveChatChanged: (Boolean) -> Unit,
    private val nativeCall: MutableState<NativeCallUi?>,
) : () -> Unit {
    /**
     * Passes true as the last argument to beginOutgoingCall. StartChatAudioCall is identical
     * except that it passes false, so that flag is the only difference.
     */
    override fun invoke() = beginOutgoingCall(
        context,
        controller,
        user,
        onImmersiveChatChanged,
        nativeCall,
        chat,
        true,
    )
}
