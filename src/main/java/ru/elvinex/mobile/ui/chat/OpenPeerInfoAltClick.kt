/*
 * Zero-argument callback that hides the menu by clearing showMenu, then calls onOpenPeerInfo.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.MutableState

internal class OpenPeerInfoAltClick(
  private val onOpenPeerInfo: () -> Unit,
  private val showMenu: MutableState<Boolean>,
) : Function0<Unit> {
  override fun invoke() {
    showMenu.value = false
    onOpenPeerInfo.invoke()
  }
}
