/*
 * Stand-in for the Firebase Messaging client, which needs Google Play services and Google's
 * servers. Only what the app calls: the push token, made on this device.
 */
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val deviceToken: String = "device-" + UUID.randomUUID().toString().replace("-", "")

    val token: Task<String>
        get() = Tasks.forResult(deviceToken)

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
