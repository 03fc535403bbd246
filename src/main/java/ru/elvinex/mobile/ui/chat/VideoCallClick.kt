/*
 * Zero-argument callback that, when invoked, passes its stored chat, context and onVideoCall to
 * tryCall.
 */
package ru.elvinex.mobile.ui.chat

import android.content.Context
import ru.elvinex.mobile.data.ChatItem

private class VideoCallClick(
  private val onVideoCall: () -> Unit,
  private val chat: ChatItem,
  private val context: Context,
) : Function0<Unit> {
  override fun invoke() {
    tryCall(chat, context, onVideoCall)
  }
}
