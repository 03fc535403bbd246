/*
 * A callback with no arguments whose empty body means invoking it has no effect.
 */
package ru.elvinex.mobile.ui.chat

private object NativeCallFullscreenDialogDismissRequest : () -> Unit {
  override fun invoke() {
  }
}
