/*
 * Turns the email form states into a single login or registration call, chosen by the current
 * AuthMode, and returns the session or an error result.
 */
package ru.elvinex.mobile.ui.auth

import androidx.compose.runtime.MutableState
import ru.elvinex.mobile.data.ApiClient
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.data.UserSession

internal suspend fun submitEmailResult(
    api: ApiClient,
    mode: MutableState<AuthMode>,
    email: MutableState<String>,
    password: MutableState<String>,
    passwordRepeat: MutableState<String>,
    name: MutableState<String>,
    voucher: MutableState<String>,
    consentPdn: MutableState<Boolean>,
    acceptTerms: MutableState<Boolean>
): ApiResult<UserSession> = when (mode.value) {
    AuthMode.EmailLogin -> api.login(email.value, password.value)
    AuthMode.EmailRegister ->
        if (password.value != passwordRepeat.value) {
            // Mismatched passwords fail locally with code PASSWORD_MISMATCH and no network call;
            // for example, "abc" against "abd" never reaches register.
            ApiResult.Err("PASSWORD_MISMATCH", "Пароли не совпадают")
        } else {
            api.register(
                name = name.value,
                email = email.value,
                password = password.value,
                voucher = voucher.value,
                consentPdn = consentPdn.value,
                acceptTerms = acceptTerms.value
            )
        }
    // Phone mode has no email action, so it yields a generic ERROR result instead of calling the
    // API.
    AuthMode.Phone -> ApiResult.Err("ERROR", "Неверный режим")
}
