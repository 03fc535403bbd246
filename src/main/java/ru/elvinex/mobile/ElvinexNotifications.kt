package ru.elvinex.mobile

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner

/**
 * Уведомления Elvinex: канал **под бейдж** и канал **под тосты из чата**.
 *
 * ### Бейдж на иконке
 * Число на иконке задаётся через [updateUnreadBadge] в отдельном канале [CHANNEL_BADGE_ID].
 *
 * ### Тосты в шторке
 * Канал [CHANNEL_TOAST_ID] с **IMPORTANCE_DEFAULT** и **showBadge(false)** — пришедшее сообщение
 * попадает в шторку, но **не добавляется к счётчику** на иконке.
 */
class ElvinexNotifications(private val context: Context) {

    private val nm = NotificationManagerCompat.from(context)

    init {
        val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Счётчик на иконке — только «Silent» канал (без звука и вибрации)
        mgr.createNotificationChannel(
            NotificationChannel(
                CHANNEL_BADGE_ID,
                "Счётчик непрочитанных",
                NotificationManager.IMPORTANCE_MIN,
            ).apply {
                description = "Только значок на иконке приложения"
                setShowBadge(true)
            }
        )
        // Тосты из чата — без счётчика на иконке
        mgr.createNotificationChannel(
            NotificationChannel(
                CHANNEL_TOAST_ID,
                "Тосты из чата",
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = "Тосты из чата в шторке (без значка на иконке)"
                setShowBadge(false)
            }
        )
    }

    /**
     * Показать/обновить уведомление с числом на иконке. При [count] = 0 — убрать.
     */
    fun updateUnreadBadge(count: Int) {
        if (count <= 0) {
            nm.cancel(NOTIF_BADGE_ID)
            return
        }
        val piFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val openPi = PendingIntent.getActivity(context, 0, intent, piFlags)
        val n = NotificationCompat.Builder(context, CHANNEL_BADGE_ID)
            .setSmallIcon(R.drawable.ic_stat_absolut)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(context.getString(R.string.notification_unread_count, count))
            .setNumber(count)
            .setContentIntent(openPi)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setSilent(true)
            .setAutoCancel(false)
            .build()
        nm.notify(NOTIF_BADGE_ID, n)
    }

    /**
     * Показать отдельный баннер-тост без изменения общего номера на иконке.
     * Используется для входящих сообщений из чата.
     *
     * Если UI Elvinex поднят (resumed) — **не** показывать шторку.
     */
    fun showMessageToast(text: String) {
        if (ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            return
        }
        val piFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val openPi = PendingIntent.getActivity(context, 1, intent, piFlags)
        val n = NotificationCompat.Builder(context, CHANNEL_TOAST_ID)
            .setSmallIcon(R.drawable.ic_stat_absolut)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(text.take(240))
            .setStyle(NotificationCompat.BigTextStyle().bigText(text.take(2000)))
            .setContentIntent(openPi)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        val id = NOTIF_MSG_BASE_ID + (text.hashCode() and 0x7fff)
        nm.notify(id, n)
    }

    companion object {
        const val CHANNEL_BADGE_ID = "elvinex_launcher_badge"
        const val CHANNEL_TOAST_ID = "elvinex_messages_toast"
        private const val NOTIF_BADGE_ID = 71001
        private const val NOTIF_MSG_BASE_ID = 72000
    }
}
