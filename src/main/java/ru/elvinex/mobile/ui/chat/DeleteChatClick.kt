package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.MutableState

private class DeleteChatClick(
  private val onDeleteChat: () -> Unit,
  private val showMenu: MutableState<Boolean>,
) : Function0<Unit> {
  override fun invoke() {
    // The menu is hidden before onDeleteChat runs, so the callback never sees it open.
    showMenu.value = false
    onDeleteChat.invoke()
  }
}
