/*
 * Delegates to currentFcmToken in exactly the same way as fcmTokenForRequest.
 */
package ru.elvinex.mobile.ui.auth

internal suspend fun fcmTokenForVerify(): String = currentFcmToken()
