/*
 * Holds the name, MIME type, size and URL of one uploaded file.
 */
package ru.elvinex.mobile.data

data class UploadedFile(
    val name: String,
    val mime: String,
    val size: Long,
    val url: String,
)
