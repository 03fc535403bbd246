/*
 * Live-server test checking that ElvinexPushRegistrar.registerToken sends a device token that the
 * server then lists for the user with platform "android".
 */
package ru.elvinex.mobile

import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.elvinex.mobile.data.ApiClient
import ru.elvinex.mobile.data.ApiResult

@RunWith(RobolectricTestRunner::class)
class ElvinexPushRegistrarTest {
    @Test
    fun tokenReachesTheServer() {
        // An email built from nanoTime gives each run a new account, so tokens from earlier runs
        // are not listed under it.
        val email = "u${System.nanoTime()}@t.local"
        assertTrue(ApiClient().register("Push", email, "secret1", "") is ApiResult.Ok)

        ElvinexPushRegistrar.registerToken(email, "tok-1")
        val check = Request.Builder().url("${BuildConfig.WEB_BASE_URL}/api/device/fcm-token?email=$email").build()
        fun tokens() = OkHttpClient().newCall(check).execute().use { JSONObject(it.body!!.string()).getJSONArray("tokens") }
        // The token may reach the server after registerToken returns, so the list is polled every
        // 50 ms for up to 10 s before the first entry is checked.
        val end = System.currentTimeMillis() + 10_000
        var tokens = tokens()
        while (tokens.length() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            tokens = tokens()
        }
        assertEquals("tok-1", tokens.getJSONObject(0).getString("token"))
        assertEquals("android", tokens.getJSONObject(0).getString("platform"))
    }
}
