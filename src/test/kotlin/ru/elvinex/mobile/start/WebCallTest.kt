/*
 * Opens the web call screen by launching MainActivity with elvinex_from_incoming_call set and a
 * saved session, then inspects through the WebView what the app hands the page. That covers the
 * session in the URL query, the handoff script run after page load, the permissions requested and
 * the ElvinexAndroid JavaScript bridge. openCall is the shared setup and returns the user, the
 * activity controller and the first loaded URL. buildNativeCallHandoffJs is also checked on its
 * own with a launch query.
 */
package ru.elvinex.mobile.start

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.util.Base64
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.elvinex.mobile.ElvinexJsBridge
import ru.elvinex.mobile.ElvinexNotifications
import ru.elvinex.mobile.MainActivity
import ru.elvinex.mobile.PendingIncomingCallStore
import ru.elvinex.mobile.data.SessionStore
import ru.elvinex.mobile.data.UserSession
import ru.elvinex.mobile.ui.buildNativeCallHandoffJs

/** The web call screen that an incoming call opens, and the page's bridge to the app. */
@RunWith(RobolectricTestRunner::class)
class WebCallTest {
    @get:Rule val rule = createEmptyComposeRule()

    @After fun close() = App.closeAll()
    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun openCall() = run {
        val user = Server.newUser()
        SessionStore(app).save(user)
        val intent = Intent(app, MainActivity::class.java).putExtra("elvinex_from_incoming_call", true)
        val c = App.launch(rule, intent)
        val url = App.waitWebUrl(rule, c)
        Triple(user, c, url)
    }

    @Test
    fun loadsTheSiteWithTheSessionAndHandsTheCallOver() {
        val (user, c, url) = openCall()
        val session = Uri.parse(url).getQueryParameter("nativeSessionB64")!!
        // The session travels as URL-safe Base64 of a JSON object.
        val json = JSONObject(String(Base64.decode(session, Base64.URL_SAFE)))
        assertEquals(user.email, json.getString("email"))
        assertEquals(user.id, json.getLong("id"))
        assertTrue(json.has("bio"))

        val wv = App.webView(c.get().window.decorView)!!
        // Robolectric loads no page, so page completion is signalled by hand to make the app run
        // its handoff script.
        shadowOf(wv).webViewClient.onPageFinished(wv, url)
        // Runs main-looper tasks posted with delays of up to 1 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val js = shadowOf(wv).lastEvaluatedJavascript
        // The session reaches the page as a quoted JavaScript string of its JSON. Re-serialising
        // through JSONObject gives the same key order and escaping the app produces.
        assertTrue(js, js.contains("window.__elvinexNativeCallHandoff(" + JSONObject.quote(JSONObject(json.toString()).toString())))
        // Balanced brackets and the closing "})();" check that the script is a complete
        // immediately invoked function.
        assertEquals(js.count { it == '(' }, js.count { it == ')' })
        assertEquals(js.count { it == '{' }, js.count { it == '}' })
        assertTrue(js, js.trimEnd().endsWith("})();"))
    }

    @Test
    fun theWebScreenAsksOnlyForPermissionsTheManifestDeclares() {
        val (_, c, _) = openCall()
        val asked = shadowOf(c.get()).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(asked.toString(), Manifest.permission.READ_MEDIA_IMAGES in asked)
        val declared = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!
        // Subtracting the declared set must leave nothing: any permission asked for but missing
        // from the manifest fails here.
        assertEquals(emptyList<String>(), asked - declared.toSet())
    }

    @Test
    fun handOffScriptTakesThePeerChatAndVideoFromTheLaunchQuery() {
        val js = buildNativeCallHandoffJs(UserSession(email = "a@t.local"), "?nativeCallPeer=bob%40t.local&nativeOpenChat=c1&nativeStartVideo=1")
        assertTrue(js, js.contains(""","bob@t.local","c1",true);"""))
    }

    @Test
    fun bridgeBadgesToastsInTheBackgroundPeeksTheCallAndExits() {
        val (_, c, _) = openCall()
        val wv = App.webView(c.get().window.decorView)!!
        val bridge = shadowOf(wv).getJavascriptInterface("ElvinexAndroid") as ElvinexJsBridge
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        // An unread count of 3 must become the badge notification's number.
        bridge.onUnreadCount(3)
        idle()
        val badge = nm.allNotifications.single { it.channelId == ElvinexNotifications.CHANNEL_BADGE_ID }
        assertEquals(3, badge.number)

        // Robolectric starts no content providers, so the process lifecycle never reaches RESUMED:
        // to the app it is in the background.
        bridge.onToastMessage("Новое сообщение")
        idle()
        // Because the app counts as in the background, a toast is posted as a notification rather
        // than shown on screen.
        assertEquals(1, nm.allNotifications.count { it.channelId == ElvinexNotifications.CHANNEL_TOAST_ID })

        PendingIncomingCallStore.setJson("""{"callId":"c9"}""")
        assertEquals("""{"callId":"c9"}""", bridge.peekPendingIncomingCallJson())
        bridge.clearPendingIncomingCallJson()
        // After clearing, peek returns an empty string.
        assertEquals("", bridge.peekPendingIncomingCallJson())

        bridge.exitCallWeb()
        // exitCallWeb changes app state from the bridge callback, so it is applied here before
        // waiting for the chats.
        App.settle()
        App.waitChats(rule)
    }
}
