/*
 * Menu-item callback that sets showMenu to false before invoking the onOpenPeerInfo callback.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.MutableState

internal class OpenPeerInfoClick(
  private val onOpenPeerInfo: () -> Unit,
  private val showMenu: MutableState<Boolean>,
) : Function0<Unit> {
  override fun invoke() {
    showMenu.value = false
    onOpenPeerInfo.invoke()
  }
}
