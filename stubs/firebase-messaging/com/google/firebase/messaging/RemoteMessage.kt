/*
 * Stand-in for a Firebase push message (see FirebaseMessaging.kt): its data pairs and, for a
 * notification push, the title and body.
 */
package com.google.firebase.messaging

class RemoteMessage(
    val data: Map<String, String>,
    val notification: Notification? = null,
) {
    class Notification(val title: String?, val body: String?)
}
