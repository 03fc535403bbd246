/*
 * Builds a callback that starts the given barcode scan launcher. peerScanOptions() is evaluated on
 * every invocation, not once when the callback is built.
 */
package ru.elvinex.mobile.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import ru.elvinex.mobile.ui.chat.peerScanOptions

internal fun qrScanAction(scanLauncher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>): () -> Unit =
    {
        scanLauncher.launch(peerScanOptions())
    }
