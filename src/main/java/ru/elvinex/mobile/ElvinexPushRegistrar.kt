/*
 * Sends the device's FCM token to the server as a JSON POST of email, token and platform "android"
 * to the api/device/fcm-token path under BuildConfig.WEB_BASE_URL. Each call starts its own
 * background thread, and exceptions are swallowed, so the caller never learns whether registration
 * went through.
 */
package ru.elvinex.mobile

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Регистрация FCM-токена на сервере.
 */
object ElvinexPushRegistrar {

    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    fun registerToken(email: String, token: String) {
        // Trailing slashes are trimmed so a base ending in '/' still gives a single slash before
        // the path.
        val base = BuildConfig.WEB_BASE_URL.trimEnd('/')
        val url = "$base/api/device/fcm-token"
        val body = JSONObject()
            .put("email", email)
            .put("token", token)
            .put("platform", "android")

        Thread {
            try {
                val req = Request.Builder()
                    .url(url)
                    .post(body.toString().toRequestBody(jsonType))
                    .build()
                // The response body is closed without being read; HTTP error codes are not
                // checked.
                client.newCall(req).execute().use { }
            } catch (_: Exception) {
            }
        }.start()
    }
}
