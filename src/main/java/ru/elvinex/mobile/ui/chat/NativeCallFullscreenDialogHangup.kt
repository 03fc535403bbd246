/*
 * Wraps a hangup callback so that invoking this object forwards straight to it.
 */
package ru.elvinex.mobile.ui.chat

private class NativeCallFullscreenDialogHangup(
    private val onHangup: () -> Unit,
) : () -> Unit {
  override fun invoke() {
    onHangup()
  }
}
