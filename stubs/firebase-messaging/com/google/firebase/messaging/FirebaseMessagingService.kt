/*
 * Stand-in for the Firebase Messaging service base class (see FirebaseMessaging.kt): the host
 * delivers a new token and each push to these two callbacks.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
