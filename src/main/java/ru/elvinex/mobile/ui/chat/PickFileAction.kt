/*
 * Launches the given activity-result launcher with the wildcard MIME type, so any file type can be
 * chosen.
 */
package ru.elvinex.mobile.ui.chat

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class PickFileAction(
    private val pickFile: ManagedActivityResultLauncher<Array<String>, Uri?>,
) : () -> Unit {
    override fun invoke() = pickFile.launch(arrayOf("*/*"))
}
