package ru.elvinex.mobile.ui.auth

import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The push token of this device, waited for off the main thread; "" when Firebase gives none, so
 * ApiClient then sends no fcmToken.
 */
internal suspend fun currentFcmToken(): String = withContext(Dispatchers.IO) {
    try {
        Tasks.await(FirebaseMessaging.getInstance().token).orEmpty()
    } catch (e: Exception) {
        // Без push-токена вход продолжается.
        ""
    }
}
