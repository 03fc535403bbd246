/*
 * Menu-item callback that closes the menu through showMenu and then runs onToggleBlock.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.MutableState

internal class ToggleBlockClick(
  private val onToggleBlock: () -> Unit,
  private val showMenu: MutableState<Boolean>,
) : Function0<Unit> {
  override fun invoke() {
    showMenu.value = false
    onToggleBlock.invoke()
  }
}
