/*
 * Checks how InstallBootstrap finds the parent node of a fresh install and stores it in
 * NodeIdentityStore as a pending parent. The sources covered are intent extras, a /i/ install
 * link, an install.json in the app's Downloads folder, and an APK whose name carries the parent
 * id. The last test also shows that once a node identity exists, a downloaded file no longer sets
 * a pending parent.
 */
package ru.elvinex.mobile.mesh

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.elvinex.mobile.data.NodeIdentityStore

@RunWith(RobolectricTestRunner::class)
class InstallBootstrapTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val store = NodeIdentityStore(ctx)
    private val parent = "01HZX5A8M3Q7W9E2R4T6Y8U0IP"
    /**
     * A getter, so each use resolves the app-specific external Downloads folder afresh.
     */
    private val downloads: File get() = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!

    @Test
    fun parentComesFromExtrasOrAnInstallLink() {
        InstallBootstrap.applyFromIntent(
            ctx,
            Intent().putExtra(InstallBootstrap.EXTRA_PARENT, parent)
                .putStringArrayListExtra(InstallBootstrap.EXTRA_CHAIN, arrayListOf("01ROOTROOTROOTROOT", parent)),
        )
        assertEquals(parent, store.peekPendingParent()?.parentNodeId)
        assertEquals(listOf("01ROOTROOTROOTROOT", parent), store.peekPendingParent()?.parentChain)

        val other = "01J0000000000000000000OTHER"
        // A link carries only the parent id, so the pending chain is empty.
        InstallBootstrap.applyFromIntent(ctx, Intent(Intent.ACTION_VIEW, Uri.parse("http://192.168.43.1:8765/i/$other")))
        assertEquals(other, store.peekPendingParent()?.parentNodeId)
        assertEquals(emptyList<String>(), store.peekPendingParent()?.parentChain)
    }

    @Test
    fun parentComesFromADownloadedInstallJson() {
        // The " (1)" suffix in the name still counts as an install.json.
        File(downloads, "elvinex-install (1).json")
            .writeText("""{"v":1,"parentNodeId":"$parent","parentChain":["01ROOTROOTROOTROOT"," ","$parent"]}""")
        assertTrue(InstallBootstrap.importFromDownloads(ctx))
        assertEquals(parent, store.peekPendingParent()?.parentNodeId)
        // The blank chain entry is dropped on import.
        assertEquals(listOf("01ROOTROOTROOTROOT", parent), store.peekPendingParent()?.parentChain)
    }

    @Test
    fun parentComesFromADownloadedApkNameButNeverReparentsANode() {
        File(downloads, "ABSOLUT__p__$parent.apk").writeText("apk")
        assertTrue(InstallBootstrap.importFromDownloads(ctx))
        assertEquals(parent, store.peekPendingParent()?.parentNodeId)

        // getOrCreate consumes the pending parent, so the new node's parent is that id.
        assertEquals(parent, store.getOrCreate("me").parentNodeId)
        // With an identity in place, the same APK name imports nothing and leaves no pending
        // parent.
        assertFalse(InstallBootstrap.importFromDownloads(ctx))
        assertNull(store.peekPendingParent())
    }
}
