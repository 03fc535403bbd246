/*
 * Zero-argument callback that opens a menu by setting the shared showMenu flag to true.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.MutableState

internal class ChatRowOpenMenu(private val showMenu: MutableState<Boolean>) : Function0<Unit> {
  override fun invoke() {
    showMenu.value = true
  }
}
