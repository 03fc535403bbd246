/*
 * Menu-item callback that first sets showMenu to false, then invokes the onToggleHideOnline
 * callback.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.MutableState

internal class ToggleHideOnlineClick(
  private val onToggleHideOnline: () -> Unit,
  private val showMenu: MutableState<Boolean>,
) : Function0<Unit> {
  override fun invoke() {
    showMenu.value = false
    onToggleHideOnline.invoke()
  }
}
