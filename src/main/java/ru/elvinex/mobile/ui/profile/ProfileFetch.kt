package ru.elvinex.mobile.ui.profile

import ru.elvinex.mobile.data.ApiClient
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.data.UserSession

/** Подтягиваем актуальный профиль пользователя. */
suspend fun profileFetch(api: ApiClient, user: UserSession): ApiResult<UserSession> =
    api.getProfile(user.email)
