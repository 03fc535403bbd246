/*
 * Two call phases whose ordinals follow declaration order: Ringing is 0 and Active is 1.
 */
package ru.elvinex.mobile.ui.chat

enum class NativeCallPhase { Ringing, Active }
