/*
 * Callback that stores the latest mesh status text in Compose state.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.MutableState

internal class MeshStatusUpdater(private val meshStatus: MutableState<String>) : (String) -> Unit {
    override fun invoke(status: String) {
        meshStatus.value = status
    }
}
