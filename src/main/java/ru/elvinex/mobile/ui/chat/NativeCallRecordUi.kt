/*
 * Four recording states for the call UI, with ordinals 0 to 3 in declaration order.
 */
package ru.elvinex.mobile.ui.chat

enum class NativeCallRecordUi {
  Idle,
  WaitingPeer,
  ConsentNeeded,
  Recording,
}
