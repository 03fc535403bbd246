/*
 * Fetches the current settings for the session's email, returning the API result, whose JSON
 * object may be null.
 */
package ru.elvinex.mobile.ui.settings

import org.json.JSONObject
import ru.elvinex.mobile.data.ApiClient
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.data.UserSession

class NativeSettingsCurrentLoader(
    private val api: ApiClient,
    private val user: UserSession,
) {
    suspend operator fun invoke(): ApiResult<JSONObject?> = api.getSettingsCurrent(user.email)
}
