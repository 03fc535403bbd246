/*
 * Handles Firebase Cloud Messaging events for the app. A refreshed token is registered against the
 * signed-in email. Incoming-call payloads are stored for the web UI and passed to a ringing
 * foreground service. Other payloads become chat notifications that open MainActivity on the
 * matching chat. Chat notifications are skipped while the process is resumed, but calls are
 * handled in every lifecycle state.
 */
package ru.elvinex.mobile

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import org.json.JSONObject

import ru.elvinex.mobile.data.SessionStore

class ElvinexFcmService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // With no stored email, as when signed out, the new token is not registered.
        val email = SessionStore(applicationContext).getEmail() ?: return
        ElvinexPushRegistrar.registerToken(email, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // Call pushes return before the foreground check below, so a call rings even while the app
        // is open.
        if (data["type"] == "incoming_call") {
            showIncomingCallNotification(data)
            return
        }
        // RESUMED means an activity is in the foreground and the visible UI is on screen, so no
        // system notification is posted.
        if (ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            return
        }
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        ensureChatChannel(nm)
        val title = message.notification?.title
            ?: data["title"]
            ?: getString(R.string.app_name)
        // When "e2e" is "1", the push's own text is never shown and a fixed localized string
        // replaces it.
        val body = if (data["e2e"] == "1") {
            getString(R.string.chat_push_e2e_body)
        } else {
            message.notification?.body
                ?: data["body"]
                ?: "Новое сообщение"
        }
        // Whitespace is trimmed, so " 42 " becomes "42"; a missing key yields an empty string and
        // no chat extra.
        val chatId = data["chatId"]?.trim().orEmpty()
        val intent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP delivers the intent to an existing MainActivity on top
            // instead of stacking a new instance.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (chatId.isNotBlank()) {
                putExtra("elvinex_open_chat_id", chatId)
            }
        }
        val piFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // A request code per chat keeps the PendingIntents separate, so FLAG_UPDATE_CURRENT for
        // one chat does not overwrite another chat's extra; notifications without a chat share
        // code 0.
        val requestCode =
            if (chatId.isBlank()) 0 else chatId.hashCode()
        val pending = PendingIntent.getActivity(
            this,
            requestCode,
            intent,
            piFlags,
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_CHAT_ID)
            .setSmallIcon(R.drawable.ic_stat_absolut)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        // The id cycles through 0..99999 with the clock, so successive messages usually get
        // separate notifications instead of replacing each other.
        nm.notify((System.currentTimeMillis() % 100000).toInt(), notification)
    }

    private fun showIncomingCallNotification(data: Map<String, String>) {
        // A blank or missing title or body falls back to a fixed text.
        val title = data["title"]?.trim().orEmpty().ifBlank { "Входящий звонок" }
        val body = data["body"]?.trim().orEmpty().ifBlank { "Откройте приложение, чтобы ответить" }
        // Stored as a JSON string so the page can read it later through the bridge's peek method;
        // missing fields become empty strings, and media defaults to "audio".
        PendingIncomingCallStore.setJson(
            JSONObject()
                .put("callId", data["callId"] ?: "")
                .put("chatId", data["chatId"] ?: "")
                .put("fromEmail", data["fromEmail"] ?: "")
                .put("fromName", data["fromName"] ?: "")
                .put("media", data["media"] ?: "audio")
                .put("expiresAt", data["expiresAt"] ?: "")
                .toString(),
        )
        val svc = Intent(this, IncomingCallRingService::class.java).apply {
            putExtra("title", title)
            putExtra("body", body)
        }
        // A service started this way must call startForeground soon after starting, as Android
        // requires for foreground starts.
        ContextCompat.startForegroundService(this, svc)
    }

    /**
     * Re-creating an existing channel keeps the importance it was first given, so calling this
     * before each notification is harmless.
     */
    private fun ensureChatChannel(nm: NotificationManager) {
        val ch = NotificationChannel(
            CHANNEL_CHAT_ID,
            "Сообщения чата",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply { description = "Новые сообщения в чатах" }
        nm.createNotificationChannel(ch)
    }

    companion object {
        const val CHANNEL_CHAT_ID = "elvinex_chat_push"
        /**
         * Read by the JS bridge to open this channel's notification settings.
         */
        const val CHANNEL_CALL_ID = "elvinex_incoming_call_v2"
    }
}
