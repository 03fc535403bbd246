package ru.elvinex.mobile

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads a newer APK in the background into the app's cache and hands it to the system
 * installer through the app's FileProvider.
 */
object ApkUpdateInstaller {
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    fun downloadAndInstall(context: Context, url: String) {
        val app = context.applicationContext
        Thread {
            try {
                val file = File(app.cacheDir, "updates/elvinex-update.apk")
                file.parentFile?.mkdirs()
                client.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
                    if (!resp.isSuccessful) return@Thread
                    val body = resp.body ?: return@Thread
                    file.outputStream().use { out -> body.byteStream().copyTo(out) }
                }
                val uri = FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", file)
                val install = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                app.startActivity(install)
            } catch (_: Exception) {
                // Обновление не скачалось: приложение продолжает работать на текущей версии.
            }
        }.start()
    }
}
