/*
 * Disposable effect result that stops a mesh controller, then clears the shared slot only if that
 * slot still holds the same controller.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.runtime.DisposableEffectResult

import ru.elvinex.mobile.mesh.NearbyMeshController

class MeshStopDisposable(private val mesh: NearbyMeshController, private val meshRef: Array<NearbyMeshController?>) : DisposableEffectResult {
    override fun dispose() {
        mesh.stop()
        if (meshRef[0] === mesh) meshRef[0] = null
    }
}
