/*
 * Exercises ElvinexFcmService by calling its callbacks directly on a Robolectric-built service,
 * then follows the intents it leaves behind into the app. Each push test saves a session first. A
 * chat push must post one notification whose intent opens the chat when launched as MainActivity.
 * A call push must store the call in PendingIncomingCallStore and start IncomingCallRingService.
 * The test starts that service itself from the recorded intent, opens its full-screen intent, and
 * checks that the ring service is stopped and that the tone ends once the service is destroyed.
 */
package ru.elvinex.mobile.start

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.elvinex.mobile.ElvinexFcmService
import ru.elvinex.mobile.ElvinexForegroundService
import ru.elvinex.mobile.IncomingCallRingService
import ru.elvinex.mobile.PendingIncomingCallStore
import ru.elvinex.mobile.audio.AbsolutTonePlayer
import ru.elvinex.mobile.data.SessionStore

/** Push: token registration, chat push in the background, incoming-call push and its ring service. */
@RunWith(RobolectricTestRunner::class)
class PushAndCallTest {
    @get:Rule val rule = createEmptyComposeRule()

    @After fun close() = App.closeAll()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Created on first use inside a test, so tests that never touch the service do not build it.
     */
    private val fcm by lazy { Robolectric.buildService(ElvinexFcmService::class.java).create().get() }

    @Test
    fun newTokenIsRegisteredForTheSignedInUser() {
        val user = Server.newUser()
        SessionStore(app).save(user)
        // The nanoTime suffix keeps each run's token distinct. Registration happens in the
        // background, hence the poll.
        fcm.onNewToken("tok-${System.nanoTime()}")
        Server.poll { Server.fcmTokens(user.email).contains("tok-") }
    }

    @Test
    fun chatPushInTheBackgroundPostsANotificationThatOpensTheChat() {
        val user = Server.newUser()
        SessionStore(app).save(user)
        val chat = Server.newChat(user)
        fcm.onMessageReceived(RemoteMessage(mapOf("chatId" to chat.id, "title" to "Борис", "body" to "Привет")))
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // single() fails unless exactly one notification was posted.
        val n = nm.allNotifications.single()
        assertEquals(ElvinexFcmService.CHANNEL_CHAT_ID, n.channelId)
        // savedIntent is the intent wrapped in the notification's PendingIntent.
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(chat.id, open.getStringExtra("elvinex_open_chat_id"))
        App.launch(rule, open)
        App.waitChatWith(rule, chat.title)
    }

    @Test
    fun incomingCallPushStoresTheCallAndRingsUntilTheCallIsOpened() {
        val user = Server.newUser()
        SessionStore(app).save(user)
        fcm.onMessageReceived(
            RemoteMessage(mapOf("type" to "incoming_call", "callId" to "call-7", "fromName" to "Борис", "title" to "Борис звонит")),
        )
        assertTrue(PendingIncomingCallStore.peekJson().contains("\"callId\":\"call-7\""))
        val start = shadowOf(app).nextStartedService
        assertEquals(IncomingCallRingService::class.java.name, start.component?.className)

        // Robolectric only records the start request, so the service is built from that intent and
        // started with flags 0 and start id 1.
        val ring = Robolectric.buildService(IncomingCallRingService::class.java, start).create().startCommand(0, 1)
        val n = shadowOf(ring.get()).lastForegroundNotification
        assertEquals(ElvinexFcmService.CHANNEL_CALL_ID, n.channelId)
        val nm = app.getSystemService(NotificationManager::class.java)!!
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(ElvinexFcmService.CHANNEL_CALL_ID).importance)
        // The tone may start asynchronously, so playback is polled for.
        Server.poll { AbsolutTonePlayer.isPlaying(AbsolutTonePlayer.Kind.CALL, "classic") }

        val open = shadowOf(n.fullScreenIntent).savedIntent
        assertTrue(open.getBooleanExtra("elvinex_from_incoming_call", false))
        // Launching with the full-screen intent opens the web call screen, whose address must
        // carry the session.
        val url = App.waitWebUrl(rule, App.launch(rule, open))
        assertTrue(url, url.startsWith(Server.base + "/?nativeSessionB64="))
        // Opening the call stops the ringing service.
        assertEquals(
            IncomingCallRingService::class.java.name,
            generateSequence { shadowOf(app).nextStoppedService }.first().component?.className,
        )
        ring.destroy()
        // Destroying the ring service must also end the call tone.
        assertTrue(!AbsolutTonePlayer.isPlaying(AbsolutTonePlayer.Kind.CALL, "classic"))
    }

    @Test
    fun theAppStartsItsForegroundService() {
        App.launch(rule)
        // Drains every service start recorded since launch.
        val started = generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }.toList()
        assertTrue(started.toString(), ElvinexForegroundService::class.java.name in started)
    }
}
