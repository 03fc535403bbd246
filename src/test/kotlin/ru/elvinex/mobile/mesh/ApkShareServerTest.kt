/*
 * Runs ApkShareServer on a test host with a fake installed APK and checks both ways it hands out
 * the app. The first test opens the HTTP listener by reflection and requests each route. It
 * expects the APK download with the node id in its file name, install.json naming this node as
 * parent, the /i/ link redirecting to the APK, and 404 for anything else. It then waits for port
 * 8765 to refuse connections after stop. The second test goes through the share sheet and checks
 * that the APK and install.json are offered as FileProvider content URIs backed by files in the
 * cache folder.
 */
package ru.elvinex.mobile.mesh

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.ConnectException
import java.net.Socket
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.elvinex.mobile.data.NodeIdentityStore
import ru.elvinex.mobile.forgetFileProviderRoots

@RunWith(RobolectricTestRunner::class)
class ApkShareServerTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * 5000 bytes that the served download must match byte for byte.
     */
    private val apkBytes = ByteArray(5000) { (it * 7).toByte() }
    /**
     * This node id appears in every URL, file name and JSON field checked below.
     */
    private val identity = NodeIdentityStore(ctx).getOrCreate("anna")

    init {
        // The installed APK under Robolectric is a file the test makes.
        val apk = File(ctx.filesDir, "base.apk").apply { writeBytes(apkBytes) }
        // Pointing sourceDir at this file makes it the APK the server resolves.
        ctx.applicationInfo.sourceDir = apk.path
    }

    @Test
    fun servesApkAndInstallJsonUntilStopped() {
        val server = ApkShareServer(ctx, identity)
        // start() answers only once this phone's hotspot has an address, which a test host has
        // not; it opens the listener the same way, through ensureServer with the resolved APK.
        val cls = ApkShareServer::class.java
        // Both private methods are looked up by their declared names and parameter types, so
        // renaming either one breaks this test.
        val apk = cls.getDeclaredMethod("resolveApkFile").apply { isAccessible = true }.invoke(server)
        cls.getDeclaredMethod("ensureServer", File::class.java).apply { isAccessible = true }.invoke(server, apk)
        assertTrue(server.isRunning)

        // Redirects are not followed, so the 302 and its Location header can be read.
        val http = OkHttpClient.Builder().followRedirects(false).build()
        fun get(path: String) = http.newCall(Request.Builder().url("http://127.0.0.1:8765$path").build()).execute()

        get("/apk/${identity.nodeId}/ABSOLUT.apk").use {
            assertEquals(200, it.code)
            assertEquals("application/vnd.android.package-archive", it.header("Content-Type"))
            // The download name is ABSOLUT, then __p__, then the node id, which is the form
            // InstallBootstrapTest feeds to importFromDownloads.
            assertTrue(it.header("Content-Disposition")!!.contains("ABSOLUT__p__${identity.nodeId}.apk"))
            assertArrayEquals(apkBytes, it.body!!.bytes())
        }
        get("/install.json").use {
            val json = JSONObject(it.body!!.string())
            assertEquals(identity.nodeId, json.getString("parentNodeId"))
            assertEquals(identity.nodeId, json.getJSONArray("parentChain").getString(0))
            // parentChain starts with this node, and depth is 1.
            assertEquals(1, json.getInt("depth"))
        }
        get("/i/${identity.nodeId}").use {
            assertEquals(302, it.code)
            assertEquals("/apk/${identity.nodeId}/ABSOLUT.apk", it.header("Location"))
        }
        get("/favicon.ico").use { assertEquals(404, it.code) }

        server.stop()
        // The listener's socket is released by the accept thread as it leaves; give it a moment.
        val refused = (1..40).any {
            (runCatching { Socket("127.0.0.1", 8765).close() }.exceptionOrNull() is ConnectException)
                .also { refused -> if (!refused) Thread.sleep(50) }
        }
        assertTrue(refused)
    }

    @Test
    fun shareSheetSendsApkAndInstallJsonAsContentUris() {
        forgetFileProviderRoots()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Returns true, and the chooser it started is read next.
        assertTrue(ApkShareServer(ctx, identity).shareApkViaSheet(activity))

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        // EXTRA_STREAM lists the APK first and install.json second.
        val (apkUri, jsonUri) = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The APK copy in the cache has the same name that the HTTP download gives in
        // Content-Disposition.
        assertEquals("content://ru.elvinex.mobile.fileprovider/cache/ABSOLUT__p__${identity.nodeId}.apk", apkUri.toString())
        // The provider's "cache" root is the cache folder (res/xml/file_paths.xml).
        fun fileOf(uri: Uri) = File(ctx.cacheDir, uri.path!!.removePrefix("/cache/"))
        assertArrayEquals(apkBytes, fileOf(apkUri).readBytes())
        assertEquals(identity.nodeId, JSONObject(fileOf(jsonUri).readText()).getString("parentNodeId"))
    }
}
