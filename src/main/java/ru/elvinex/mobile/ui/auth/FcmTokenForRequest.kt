/*
 * Suspends and returns whatever currentFcmToken yields, with no other processing.
 */
package ru.elvinex.mobile.ui.auth

internal suspend fun fcmTokenForRequest(): String = currentFcmToken()
