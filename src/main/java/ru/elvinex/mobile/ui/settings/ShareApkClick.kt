/*
 * Click handler that sets the shared showShareApk flag to true.
 */
package ru.elvinex.mobile.ui.settings

import androidx.compose.runtime.MutableState

internal class ShareApkClick(
    private val showShareApk: MutableState<Boolean>,
) {
    operator fun invoke() { showShareApk.value = true }
}
