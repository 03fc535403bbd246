/*
 * Robolectric test against the live server at BuildConfig.WEB_BASE_URL. It asks the server for the
 * apkPath for this build's version code and downloads those bytes itself. It then runs
 * ApkUpdateInstaller.downloadAndInstall and checks that an APK view intent is started with a
 * fileprovider URI pointing at a cached copy of the same bytes.
 */
package ru.elvinex.mobile

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApkUpdateInstallerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun downloadedApkGoesToTheInstaller() {
        // Clears FileProvider's cached roots first so that the returned URI maps onto this test's
        // cache folder.
        forgetFileProviderRoots()
        val base = BuildConfig.WEB_BASE_URL
        val check = Request.Builder().url("$base/api/app/android-version?v=${BuildConfig.VERSION_CODE}").build()
        val apkPath = OkHttpClient().newCall(check).execute().use { JSONObject(it.body!!.string()).getString("apkPath") }
        val served = OkHttpClient().newCall(Request.Builder().url(base + apkPath).build()).execute().use { it.body!!.bytes() }

        ApkUpdateInstaller.downloadAndInstall(app, base + apkPath)
        // The install starts asynchronously, so the test polls for up to 10 s in 20 ms steps,
        // idling the main looper each time so that posted work runs before it checks for a started
        // activity.
        val end = System.currentTimeMillis() + 10_000
        var install: Intent? = null
        while (install == null && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            install = shadowOf(app).nextStartedActivity
        }
        assertNotNull(install)
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The intent's data must be a content URI from the app's fileprovider authority, not a
        // plain file path.
        val uri = install.data!!
        assertEquals("ru.elvinex.mobile.fileprovider", uri.authority)
        // The provider's "cache" root is the cache folder (res/xml/file_paths.xml).
        assertArrayEquals(served, File(app.cacheDir, uri.path!!.removePrefix("/cache/")).readBytes())
    }
}
