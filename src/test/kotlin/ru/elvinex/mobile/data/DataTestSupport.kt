/*
 * Helpers shared by the data tests. ok and err unwrap an ApiResult or fail the test and show the
 * value they got. newUser registers a unique account through ApiClient. await spins the main
 * looper until a condition holds. httpGet and httpPost reach the server directly with one shared
 * OkHttpClient.
 */
package ru.elvinex.mobile.data

import android.os.Looper
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import ru.elvinex.mobile.BuildConfig

/** Shared by the data tests: users on the stand-in server, results, waiting on the main looper. */

fun <T> ApiResult<T>.ok(): T = (this as? ApiResult.Ok)?.data ?: throw AssertionError("expected Ok, got $this")

fun ApiResult<*>.err(): ApiResult.Err = this as? ApiResult.Err ?: throw AssertionError("expected Err, got $this")

fun newUser(): UserSession {
    // nanoTime suffixes the name, email and password to keep the accounts of separate calls apart.
    val n = System.nanoTime()
    return ApiClient().register("User$n", "u$n@t.local", "secret-$n", "", consentPdn = true, acceptTerms = true).ok()
}

/** Runs the main looper (where ChatController posts its callbacks) until [cond] holds. */
fun await(timeoutMs: Long = 8_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Runs every task already posted to the main looper before the condition is checked.
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
        // The short sleep lets network and socket threads deliver between passes; the timeout is
        // checked only after a failed check, so a wait can run a little past timeoutMs.
        Thread.sleep(20)
    }
}

private val http = OkHttpClient()

fun httpGet(url: String): ByteArray =
    http.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }

/**
 * path is appended to the base URL and the body is sent as JSON; the reply body must parse as a
 * JSON object.
 */
fun httpPost(path: String, body: JSONObject): JSONObject =
    http.newCall(
        Request.Builder().url(BuildConfig.WEB_BASE_URL + path)
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
    ).execute().use { JSONObject(it.body!!.string()) }
