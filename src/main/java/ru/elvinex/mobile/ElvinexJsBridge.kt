/*
 * Exposes native functions to the WebView page: chat and unread state, toasts, call audio routing,
 * pending incoming calls, version info, APK updates, permission checks and settings screens.
 * Interface methods run on a WebView background thread, so most work is posted to the main looper.
 * Activity-level actions are handed to callbacks supplied by the host. During a call the page
 * drives setCallActive and setCallAudioRoute. Choosing the earpiece takes a proximity wake lock
 * that blanks the screen near the ear, and ending the call releases it and restores normal audio.
 */
package ru.elvinex.mobile

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.webkit.JavascriptInterface

import androidx.core.content.ContextCompat

class ElvinexJsBridge(
    private val appContext: Context,
    private val notifications: ElvinexNotifications,
    private val onChatDetailOpen: (Boolean) -> Unit,
    private val onRequestCallMediaPermissions: (() -> Unit)? = null,
    private val onOpenAppPermissionSettings: (() -> Unit)? = null,
    private val onShellInjectReady: (() -> Unit)? = null,
    private val onExitCallWeb: (() -> Unit)? = null,
) {

    /**
     * Written directly on the JavaScript thread rather than posted; Volatile makes the write
     * visible to readers on other threads.
     */
    @Volatile
    var callUiActive: Boolean = false
        private set

    /**
     * Only accessed inside main-looper blocks, so all access happens on one thread.
     */
    private var proximityWakeLock: PowerManager.WakeLock? = null

    internal val audioManager: AudioManager =
        appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    @JavascriptInterface
    fun onChatDetailOpen(open: Boolean) {
        post { onChatDetailOpen.invoke(open) }
    }

    @JavascriptInterface
    fun onUnreadCount(count: Int) {
        post { notifications.updateUnreadBadge(count) }
    }

    @JavascriptInterface
    fun onToastMessage(text: String) {
        // Text that is blank after trimming shows no toast.
        val safe = text.trim()
        if (safe.isNotEmpty()) {
            post { notifications.showMessageToast(safe) }
        }
    }

    @JavascriptInterface
    fun setCallAudioRoute(speaker: Boolean) {
        post {
            try {
                audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                audioManager.isSpeakerphoneOn = speaker
                // Speaker off means earpiece, which takes the proximity lock; speaker on releases
                // it.
                updateProximityWakeLock(!speaker)
            } catch (_: Exception) {}
        }
    }

    @JavascriptInterface
    fun setCallActive(active: Boolean) {
        // Set before posting, so callUiActive reflects the page's state even before the audio
        // changes run.
        callUiActive = active
        post {
            try {
                // Ending a call undoes what setCallAudioRoute applied: the lock is released, and
                // the audio mode and speaker are reset.
                if (!active) {
                    releaseProximityWakeLock()
                    audioManager.mode = AudioManager.MODE_NORMAL
                    audioManager.isSpeakerphoneOn = false
                    return@post
                }
                audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            } catch (_: Exception) {}
        }
    }

    private fun updateProximityWakeLock(earpieceActive: Boolean) {
        if (!earpieceActive) {
            releaseProximityWakeLock()
            return
        }
        acquireProximityWakeLock()
    }

    /** Экран гаснет у уха (PROXIMITY_SCREEN_OFF_WAKE_LOCK). */
    private fun acquireProximityWakeLock() {
        // Releasing first means at most one lock object exists, even when the earpiece route is
        // set repeatedly.
        releaseProximityWakeLock()
        try {
            val pm = appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
            @Suppress("DEPRECATION")
            proximityWakeLock = pm.newWakeLock(
                PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                "elvinex:CallProximity",
            ).apply {
                // Not reference counted, so a single release frees the lock however many times it
                // was acquired.
                setReferenceCounted(false)
                // The timeout is 10 × 60 × 60 × 1000 = 36,000,000 ms (10 h), after which the
                // system drops the lock even if the call never ends.
                acquire(10 * 60 * 60 * 1000L)
            }
        } catch (_: Exception) {
            proximityWakeLock = null
        }
    }

    private fun releaseProximityWakeLock() {
        try {
            proximityWakeLock?.let { if (it.isHeld) it.release() }
        } catch (_: Exception) {}
        // Cleared even if release threw, so the next acquire starts fresh.
        proximityWakeLock = null
    }

    /** Ожидающий входящий вызов, сохранённый из push. */
    @JavascriptInterface
    fun peekPendingIncomingCallJson(): String = PendingIncomingCallStore.peekJson()

    /** Сбрасывает ожидающий входящий вызов. */
    @JavascriptInterface
    fun clearPendingIncomingCallJson() {
        PendingIncomingCallStore.clear()
    }

    @JavascriptInterface
    fun getVersionCode(): Int = BuildConfig.VERSION_CODE

    @JavascriptInterface
    fun getVersionName(): String = BuildConfig.VERSION_NAME

    @JavascriptInterface
    fun onShellInjectReady() {
        post { onShellInjectReady?.invoke() }
    }

    @JavascriptInterface
    fun downloadAndInstallApk(apkUrl: String) {
        post {
            // Download and install are delegated to ApkUpdateInstaller with the URL exactly as the
            // page passed it.
            ApkUpdateInstaller.downloadAndInstall(appContext, apkUrl)
        }
    }

    /** Запрос разрешений микрофона/камеры. */
    @JavascriptInterface
    fun requestCallMediaPermissions() {
        post { onRequestCallMediaPermissions?.invoke() }
    }

    @JavascriptInterface
    fun exitCallWeb() {
        post { onExitCallWeb?.invoke() }
    }

    @JavascriptInterface
    fun openAppPermissionSettings() {
        post { onOpenAppPermissionSettings?.invoke() }
    }

    /** Android 14+: настройки полноэкранных уведомлений; иначе настройки канала входящих звонков. */
    @JavascriptInterface
    fun openIncomingCallPopupSettings() {
        post {
            val channel = ElvinexFcmService.CHANNEL_CALL_ID
            val pkg = appContext.packageName
            try {
                // On Android 14 and later this opens the full-screen intent page for this package.
                // If that throws or the version is older, it falls back to the incoming-call
                // channel settings, and then to the app's general notification settings. NEW_TASK
                // is needed because these activities start from an application context.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    appContext.startActivity(
                        Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT).apply {
                            data = Uri.parse("package:$pkg")
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        },
                    )
                    return@post
                }
            } catch (_: Exception) {}
            try {
                appContext.startActivity(
                    Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).apply {
                        putExtra(Settings.EXTRA_APP_PACKAGE, pkg)
                        putExtra(Settings.EXTRA_CHANNEL_ID, channel)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    },
                )
            } catch (_: Exception) {
                try {
                    appContext.startActivity(
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                            putExtra(Settings.EXTRA_APP_PACKAGE, pkg)
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        },
                    )
                } catch (_: Exception) {}
            }
        }
    }

    @JavascriptInterface
    fun getCallMediaPermissionJson(): String {
        // Not posted: the check runs on the calling thread and returns, for example,
        // {"mic":true,"camera":false} when only the microphone is granted.
        val mic = ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        val cam = ContextCompat.checkSelfPermission(appContext, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        return """{"mic":$mic,"camera":$cam}"""
    }

    private fun post(block: () -> Unit) {
        // Creates a Handler on the main looper for each call; blocks run there in the order they
        // are posted.
        Handler(Looper.getMainLooper()).post(block)
    }
}
