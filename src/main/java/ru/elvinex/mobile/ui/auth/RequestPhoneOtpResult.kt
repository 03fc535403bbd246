/*
 * Reads the phone form's Compose states and asks ApiClient for a one-time code, always with
 * purpose "auth" and the FCM token passed in.
 */
package ru.elvinex.mobile.ui.auth

import androidx.compose.runtime.MutableState
import ru.elvinex.mobile.data.ApiClient
import ru.elvinex.mobile.data.ApiResult

/**
 * Each state's value is read once, when the call starts, so edits made while suspended do not
 * reach this request.
 */
internal suspend fun requestPhoneOtpResult(
    api: ApiClient,
    token: String,
    phone: MutableState<String>,
    channel: MutableState<String>,
    consentPdn: MutableState<Boolean>,
    acceptTerms: MutableState<Boolean>
): ApiResult<ApiClient.PhoneOtpRequestResult> = api.requestPhoneOtp(
    phone = phone.value,
    channel = channel.value,
    fcmToken = token,
    purpose = "auth",
    consentPdn = consentPdn.value,
    acceptTerms = acceptTerms.value
)
