/*
 * Handles a WebView media permission request as a function value: it grants the request at once
 * when both permissions are held, or else asks the launcher for the missing ones.
 */
package ru.elvinex.mobile.ui

import android.Manifest
import android.content.pm.PackageManager
import android.webkit.PermissionRequest
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.core.content.ContextCompat

/** Grants a WebView permission request, first asking for RECORD_AUDIO and CAMERA if they are missing. */
class SiteWebMediaPermissionHandler(
    private val pendingWebPermRequest: Array<PermissionRequest?>,
    private val activity: ComponentActivity?,
    private val callMediaPermLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
) : (PermissionRequest) -> Unit {
    override fun invoke(req: PermissionRequest) {
        // Stored in slot 0 before any check, so code sharing this array can reach the request
        // after the launcher returns; only the immediate-grant path clears it.
        pendingWebPermRequest[0] = req
        val want = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        // A null activity counts every permission as missing, so both are requested.
        val missing = want.filter { p ->
            activity == null || ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            // Grants every resource the page asked for, not only audio or video.
            req.grant(req.resources)
            pendingWebPermRequest[0] = null
        } else {
            callMediaPermLauncher.launch(missing.toTypedArray())
        }
    }
}
