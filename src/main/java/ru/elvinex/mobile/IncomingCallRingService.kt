/*
 * Shows an incoming call as a foreground service and rings until a fixed timeout stops the
 * service. Each start builds a notification whose tap and full-screen intents both open
 * MainActivity with an incoming-call extra, enters the foreground, and then picks the tone from
 * the signed-in user's sound settings. A main-thread handler holds a single pending stop.
 * onDestroy clears that stop and halts the tone player, so the ring ends however the service
 * stops.
 */
package ru.elvinex.mobile

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationCompat

import ru.elvinex.mobile.audio.AbsolutTonePlayer
import ru.elvinex.mobile.data.AppSettingsStore
import ru.elvinex.mobile.data.SessionStore

/**
 * Входящий звонок из push: уведомление с полноэкранным интентом (открывает звонок в
 * [MainActivity]) и мелодия вызова, пока звонок не истечёт.
 */
class IncomingCallRingService : Service() {
    /**
     * Owns the delayed stopSelf; its queue is cleared on every start and on destroy.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Runs on every start; reusing an existing channel ID does not add a second channel. The
        // channel has no sound because the ring comes from AbsolutTonePlayer.
        nm.createNotificationChannel(
            NotificationChannel(
                ElvinexFcmService.CHANNEL_CALL_ID,
                "Входящие звонки",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "Всплывающее окно входящего звонка"
                setSound(null, null)
            },
        )
        val open = Intent(this, MainActivity::class.java).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP,
            )
            putExtra("elvinex_from_incoming_call", true)
        }
        // Request code NOTIF_ID with FLAG_UPDATE_CURRENT means a repeated call reuses one
        // PendingIntent with the latest extras.
        val pending = PendingIntent.getActivity(
            this,
            NOTIF_ID,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(this, ElvinexFcmService.CHANNEL_CALL_ID)
            .setSmallIcon(R.drawable.ic_stat_absolut)
            .setContentTitle(intent?.getStringExtra("title"))
            .setContentText(intent?.getStringExtra("body"))
            .setCategory(Notification.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setContentIntent(pending)
            .setFullScreenIntent(pending, true)
            .setAutoCancel(true)
            .build()
        // From Android 14 the phone-call foreground service type is passed explicitly; older
        // releases use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
        } else {
            startForeground(NOTIF_ID, notification)
        }
        // With no saved email, sound is null: the null-safe check below still rings, and the tone
        // falls back to classic.
        val sound = SessionStore(this).getEmail()?.let { AppSettingsStore(this).sound(it) }
        if (sound?.silent != true) {
            AbsolutTonePlayer.ringCallBurst(this, sound?.callTone ?: "classic")
        }
        // A new start replaces any pending timeout, so the service stops RING_MS (30 s) after the
        // latest start, not the first.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({ stopSelf() }, RING_MS)
        // If the process is killed, the system does not restart the service to ring again.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        AbsolutTonePlayer.stop()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val NOTIF_ID = 9002
        private const val RING_MS = 30_000L
    }
}
