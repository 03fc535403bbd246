/*
 * Pairs a local file with a name and MIME type, compared by value.
 */
package ru.elvinex.mobile.ui.chat

import java.io.File

internal data class CopiedFile(
    val file: File,
    val name: String,
    val mime: String,
)
