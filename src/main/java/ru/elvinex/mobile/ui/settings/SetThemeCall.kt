/*
 * Asks the API to set theme id for the session's email; on success the result carries a
 * UserSession.
 */
package ru.elvinex.mobile.ui.settings

import ru.elvinex.mobile.data.ApiClient
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.data.UserSession

class SetThemeCall(
    private val api: ApiClient,
    private val user: UserSession,
    private val id: String,
) {
    suspend operator fun invoke(): ApiResult<UserSession> = api.setTheme(user.email, id)
}
