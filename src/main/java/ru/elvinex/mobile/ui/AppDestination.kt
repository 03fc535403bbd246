/*
 * Lists every screen the app can route to; all except Boot and Auth carry the signed-in
 * UserSession they are shown for.
 */
package ru.elvinex.mobile.ui

import ru.elvinex.mobile.data.UserSession

/** Маршруты приложения. */
sealed class AppDestination {
    data object Boot : AppDestination()
    data object Auth : AppDestination()
    data class CallWeb(val user: UserSession, val launchQuery: String = "") : AppDestination()
    data class Channels(val user: UserSession) : AppDestination()
    /**
     * Both optional fields default to null, so a plain Chats route needs only the session, and two
     * Chats routes are equal when all three fields match.
     */
    data class Chats(
        val user: UserSession,
        val openChatId: String? = null,
        val inviteNick: String? = null,
    ) : AppDestination()
    data class Favorites(val user: UserSession) : AppDestination()
    data class Profile(val user: UserSession) : AppDestination()
    data class Settings(val user: UserSession) : AppDestination()
    data class FeatureSoon(val user: UserSession, val title: String, val nav: PlatformNav) :
        AppDestination()
}
