/*
 * Moves uriToJpegDataUrl onto the IO dispatcher and returns its nullable string result to the
 * suspended caller.
 */
package ru.elvinex.mobile.ui.profile

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun avatarDataUrlLoader(context: Context, uri: Uri): String? =
    withContext(Dispatchers.IO) {
        uriToJpegDataUrl(context, uri)
    }
