/*
 * Sends the entered phone number and code to ApiClient.verifyPhoneOtp, together with the FCM token
 * passed in and the registration fields, and returns a session or an error.
 */
package ru.elvinex.mobile.ui.auth

import androidx.compose.runtime.MutableState
import ru.elvinex.mobile.data.ApiClient
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.data.UserSession

/**
 * When userExists is true, an empty string replaces the typed name, so "Ivan" is sent only for a
 * new user; the voucher and consents are sent in both cases.
 */
internal suspend fun verifyPhoneOtpResult(
    api: ApiClient,
    token: String,
    phone: MutableState<String>,
    code: MutableState<String>,
    userExists: MutableState<Boolean>,
    name: MutableState<String>,
    voucher: MutableState<String>,
    consentPdn: MutableState<Boolean>,
    acceptTerms: MutableState<Boolean>
): ApiResult<UserSession> = api.verifyPhoneOtp(
    phone = phone.value,
    code = code.value,
    // Имя передаётся только при регистрации нового пользователя
    name = if (!userExists.value) name.value else "",
    fcmToken = token,
    voucher = voucher.value,
    consentPdn = consentPdn.value,
    acceptTerms = acceptTerms.value
)
