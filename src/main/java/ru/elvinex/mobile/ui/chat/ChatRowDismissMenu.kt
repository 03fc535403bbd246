/*
 * Zero-argument callback that closes a menu by setting the shared showMenu flag to false.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.MutableState

internal class ChatRowDismissMenu(private val showMenu: MutableState<Boolean>) : Function0<Unit> {
  override fun invoke() {
    showMenu.value = false
  }
}
