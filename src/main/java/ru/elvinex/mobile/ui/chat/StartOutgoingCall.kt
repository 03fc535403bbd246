/*
 * Starts an outgoing call for the clicked chat by forwarding the stored context, controller,
 * session, immersive-mode callback and native call state, together with the chat, to
 * beginOutgoingCall.
 */
package ru.elvinex.mobile.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import ru.elvinex.mobile.data.ChatController
import ru.elvinex.mobile.data.ChatItem
import ru.elvinex.mobile.data.UserSession

/**
 * Holds no state beyond these constructor values, and passes nativeCall through for
 * beginOutgoingCall to use.
 */
internal class StartOutgoingCall(
    private val context: Context,
    private val controller: ChatController,
    private val user: UserSession,
    private val onImmersiveChatChanged: (Boolean) -> Unit,
    private val nativeCall: MutableState<NativeCallUi?>,
) : (ChatItem) -> Unit {
    override fun invoke(chat: ChatItem) {
        // Identical to StartOutgoingVideoCall except that the final beginOutgoingCall argument
        // here is false.
        beginOutgoingCall(
            context,
            controller,
            user,
            onImmersiveChatChanged,
            nativeCall,
            chat,
            false,
        )
    }
}
