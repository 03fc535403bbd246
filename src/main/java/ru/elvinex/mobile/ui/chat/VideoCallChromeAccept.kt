/*
 * A parameterless callback with an empty body, so invoking it does nothing.
 */
package ru.elvinex.mobile.ui.chat

private object VideoCallChromeAccept : () -> Unit {
  override fun invoke() {
  }
}
