/*
 * Draws the sign-in screen and drives three flows from one set of remembered states: a phone
 * number gets a code and the code then signs in, an email form either logs in or registers, and a
 * field below the card continues with no server. Network calls run on the IO dispatcher inside the
 * composition's coroutine scope, with busy set around them and any failure message put into error.
 * A successful sign-in goes to onAuthed, and the offline path goes to onOfflineJoin with the
 * trimmed alias. AuthField, ConsentChecks and AuthButton are the input, consent and submit pieces
 * that the forms share.
 */
package ru.elvinex.mobile.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.elvinex.mobile.data.ApiClient
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.data.UserSession
import ru.elvinex.mobile.ui.theme.absolutBgBottom
import ru.elvinex.mobile.ui.theme.absolutBgMid
import ru.elvinex.mobile.ui.theme.absolutBgTop
import ru.elvinex.mobile.ui.theme.absolutCard
import ru.elvinex.mobile.ui.theme.absolutMuted
import ru.elvinex.mobile.ui.theme.absolutTitle

/**
 * Вход по телефону (код) или по email, регистрация, либо работа без сервера. Composed outside the
 * palette provider, so it uses the fixed absolut* colours.
 */
@Composable
fun AuthScreen(
    api: ApiClient,
    modifier: Modifier = Modifier,
    onAuthed: (UserSession) -> Unit,
    onOfflineJoin: (String) -> Unit,
) {
    // The scope is tied to this composition, so leaving the screen cancels any request still
    // running, and that request's result is then never applied.
    val scope = rememberCoroutineScope()
    // mode picks which form the card shows, and phoneStep only matters while mode is Phone.
    val mode = remember { mutableStateOf(AuthMode.Phone) }
    val phoneStep = remember { mutableStateOf(PhoneStep.EnterPhone) }
    val phone = remember { mutableStateOf("") }
    // Passed with every code request. No control on this screen edits it.
    val channel = remember { mutableStateOf("auto") }
    val code = remember { mutableStateOf("") }
    // Starts true, so the name and voucher fields stay hidden until a code request reports a new
    // user.
    val userExists = remember { mutableStateOf(true) }
    // name, voucher and the two consent flags are shared by the phone code step and email
    // registration, so values typed in one flow carry over to the other.
    val name = remember { mutableStateOf("") }
    val voucher = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val passwordRepeat = remember { mutableStateOf("") }
    val consentPdn = remember { mutableStateOf(false) }
    val acceptTerms = remember { mutableStateOf(false) }
    val alias = remember { mutableStateOf("") }
    // Disables both submit buttons and the resend button while a request runs. The mode switches
    // and the change-number button stay enabled.
    val busy = remember { mutableStateOf(false) }
    // Cleared when a request starts or the user switches mode, and filled from ApiResult.Err. It
    // is drawn under whichever form is showing.
    val error = remember { mutableStateOf<String?>(null) }
    // Holds the last "code sent" text. It is only replaced by the next successful code request.
    val hint = remember { mutableStateOf<String?>(null) }

    // Used for both the first request and resend. Each success reads userExists again and goes to
    // the code step, so a resend can change which extra fields appear.
    fun requestCode() {
        scope.launch {
            busy.value = true
            error.value = null
            // The whole argument list, including fcmTokenForRequest(), is evaluated on the IO
            // thread. The states are passed as MutableState, so their current values are read
            // there at call time.
            val r = withContext(Dispatchers.IO) {
                requestPhoneOtpResult(api, fcmTokenForRequest(), phone, channel, consentPdn, acceptTerms)
            }
            // busy is cleared before branching, so the form becomes usable again whichever way the
            // call ended.
            busy.value = false
            when (r) {
                is ApiResult.Ok -> {
                    // For example, phone X with devCode "1234" gives the hint "Код отправлен на X.
                    // Код: 1234", while a blank devCode leaves only the first sentence.
                    userExists.value = r.data.userExists
                    phoneStep.value = PhoneStep.EnterCode
                    // A dev server hands the code back; it is shown so the sign-in can be finished.
                    hint.value = "Код отправлен на ${r.data.phone}" +
                        r.data.devCode.takeIf { it.isNotBlank() }?.let { ". Код: $it" }.orEmpty()
                }
                is ApiResult.Err -> error.value = r.message
            }
        }
    }

    // Shared by the phone code check and the email form: Ok hands the user on, Err is shown.
    fun authenticate(call: suspend () -> ApiResult<UserSession>) {
        scope.launch {
            busy.value = true
            error.value = null
            // call may block, because it runs on IO. onAuthed then runs back on this scope's
            // dispatcher with the returned session.
            val r = withContext(Dispatchers.IO) { call() }
            busy.value = false
            when (r) {
                is ApiResult.Ok -> onAuthed(r.data)
                is ApiResult.Err -> error.value = r.message
            }
        }
    }

    // The gradient uses the fixed absolut* colours across the whole screen, behind both the card
    // and the offline section.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(absolutBgTop, absolutBgMid, absolutBgBottom))),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Вход", color = absolutTitle, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(20.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(absolutCard, RoundedCornerShape(16.dp))
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Only one form is composed at a time. The hidden form's fields keep their text
                // because their state lives above this when.
                when (mode.value) {
                    AuthMode.Phone -> when (phoneStep.value) {
                        PhoneStep.EnterPhone -> {
                            AuthField(phone, "Телефон", keyboardType = KeyboardType.Phone)
                            ConsentChecks(consentPdn, acceptTerms)
                            AuthButton("Получить код", busy.value) { requestCode() }
                        }
                        PhoneStep.EnterCode -> {
                            hint.value?.let { Text(it, color = absolutMuted, fontSize = 13.sp) }
                            // The NumberPassword keyboard gives a digit pad, and the field shows
                            // the code it holds.
                            AuthField(code, "Код", keyboardType = KeyboardType.NumberPassword)
                            // Only a new user is asked for a name (and a voucher).
                            if (!userExists.value) {
                                AuthField(name, "Имя")
                                AuthField(voucher, "Ваучер")
                            }
                            // The lambda only reads the MutableStates when authenticate runs it,
                            // so it sends what is typed at the moment of the tap.
                            AuthButton("Войти", busy.value) {
                                authenticate {
                                    verifyPhoneOtpResult(
                                        api, fcmTokenForVerify(), phone, code, userExists, name, voucher,
                                        consentPdn, acceptTerms,
                                    )
                                }
                            }
                            // Going back to phone entry clears only the code and the error. The
                            // phone, the consents, the hint and userExists keep their values until
                            // the next successful request.
                            TextButton(
                                onClick = {
                                    phoneStep.value = PhoneStep.EnterPhone
                                    code.value = ""
                                    error.value = null
                                },
                                content = AuthTextButtonLabels.changeNumberLabel,
                            )
                            // This button sends a new request for the same phone and channel, and
                            // it is disabled while busy.
                            TextButton(
                                onClick = { requestCode() },
                                enabled = !busy.value,
                                content = AuthTextButtonLabels.resendCodeLabel,
                            )
                        }
                    }
                    AuthMode.EmailLogin, AuthMode.EmailRegister -> {
                        // EmailLogin shows only email and password. EmailRegister adds name,
                        // repeated password, voucher and the consent checks around them.
                        val register = mode.value == AuthMode.EmailRegister
                        if (register) AuthField(name, "Имя")
                        AuthField(email, "Email", keyboardType = KeyboardType.Email)
                        AuthField(password, "Пароль", secret = true)
                        if (register) {
                            AuthField(passwordRepeat, "Повторите пароль", secret = true)
                            AuthField(voucher, "Ваучер")
                            ConsentChecks(consentPdn, acceptTerms)
                        }
                        AuthButton(if (register) "Зарегистрироваться" else "Войти", busy.value) {
                            authenticate {
                                // mode is passed in, so the call decides between login and
                                // registration from the same state that drew the form.
                                submitEmailResult(
                                    api, mode, email, password, passwordRepeat, name, voucher, consentPdn, acceptTerms,
                                )
                            }
                        }
                        // Switches between login and registration, clearing the error but keeping
                        // every typed field.
                        TextButton(
                            onClick = {
                                mode.value = if (register) AuthMode.EmailLogin else AuthMode.EmailRegister
                                error.value = null
                            },
                        ) {
                            Text(if (register) "Уже есть аккаунт? Войти" else "Нет аккаунта? Регистрация", color = absolutMuted)
                        }
                    }
                }
                // The error is shown inside the card below either form, so a failure from the
                // phone or email flow appears in the same place.
                error.value?.let {
                    Text(it, color = Color(0xFFB24747), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
                // Switching between phone and email resets neither phoneStep nor any field, so
                // returning to phone lands on the step the user left.
                if (mode.value == AuthMode.Phone) {
                    TextButton(
                        onClick = {
                            mode.value = AuthMode.EmailLogin
                            error.value = null
                        },
                        content = AuthTextButtonLabels.emailSignInLabel,
                    )
                } else {
                    TextButton(
                        onClick = {
                            mode.value = AuthMode.Phone
                            error.value = null
                        },
                        content = AuthTextButtonLabels.phoneSignInLabel,
                    )
                }
            }
            // The offline section sits outside the card, shows in every mode and ignores busy.
            Spacer(Modifier.height(16.dp))
            // Без сервера: пустое имя допустимо, NodeIdentityStore подставит сохранённое.
            AuthField(alias, "Имя без сервера")
            // The alias is trimmed before it is handed on, so "  Ann  " becomes "Ann" and an
            // all-blank entry becomes "".
            TextButton(
                onClick = { onOfflineJoin(alias.value.trim()) },
                content = AuthTextButtonLabels.offlineJoinLabel,
            )
        }
    }
}

/**
 * A single-line field bound directly to state: each keystroke writes state.value. secret only
 * masks the display, and the state still holds the plain text.
 */
@Composable
private fun AuthField(
    state: MutableState<String>,
    label: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    secret: Boolean = false,
) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        label = { Text(label) },
        shape = RoundedCornerShape(12.dp),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
    )
}

/**
 * Draws the terms checkbox first and then the personal-data checkbox. Both read and write the
 * caller's states, so ticks made in the phone flow carry into email registration.
 */
@Composable
private fun ConsentChecks(consentPdn: MutableState<Boolean>, acceptTerms: MutableState<Boolean>) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = acceptTerms.value, onCheckedChange = { acceptTerms.value = it })
        Text("Принимаю пользовательское соглашение", color = absolutMuted, fontSize = 13.sp)
    }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = consentPdn.value, onCheckedChange = { consentPdn.value = it })
        Text("Согласен на обработку персональных данных", color = absolutMuted, fontSize = 13.sp)
    }
}

/**
 * A full-width submit button with a fixed height, greyed out while busy is true.
 */
@Composable
private fun AuthButton(label: String, busy: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp),
        enabled = !busy,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = absolutTitle, contentColor = Color.White),
    ) { Text(label, fontWeight = FontWeight.SemiBold) }
}
