/*
 * Callback that stores the latest mesh peer set in Compose state.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.MutableState

internal class MeshPeersUpdater(private val meshPeers: MutableState<Set<String>>) : (Set<String>) -> Unit {
    override fun invoke(peers: Set<String>) {
        meshPeers.value = peers
    }
}
