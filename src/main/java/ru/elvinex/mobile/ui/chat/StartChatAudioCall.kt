package ru.elvinex.mobile.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import ru.elvinex.mobile.data.ChatController
import ru.elvinex.mobile.data.ChatItem
import ru.elvinex.mobile.data.UserSession

/** Starts an outgoing audio call for the chat. */
internal class StartChatAudioCall(
    private val chat: ChatItem,
    private val context: Context,
    private val controller: ChatController,
    private val user: UserSession,
    private val onImmersiveChatChanged: (Boolean) -> Unit,
    private val nativeCall: MutableState<NativeCallUi?>,
) : () -> Unit {
    /**
     * Passes false as the last argument to beginOutgoingCall. StartChatVideoCall is identical
     * except that it passes true, so that flag is the only difference.
     */
    override fun invoke() = beginOutgoingCall(
        context,
        controller,
        user,
        onImmersiveChatChanged,
        nativeCall,
        chat,
        false,
    )
}
