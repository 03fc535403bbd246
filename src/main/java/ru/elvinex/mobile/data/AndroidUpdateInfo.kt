/*
 * Holds the fields of an update check: whether an update is needed, the latest version code and
 * name, and the APK URL and path.
 */
package ru.elvinex.mobile.data

data class AndroidUpdateInfo(
    val needsUpdate: Boolean,
    val latestVersionCode: Int,
    val latestVersionName: String,
    val apkUrl: String,
    val apkPath: String
)
