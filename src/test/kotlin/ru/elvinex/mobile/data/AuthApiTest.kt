/*
 * Checks sign-up and sign-in against the server. It covers email registration, login, and the
 * WRONG_PASSWORD refusal with its message. It also requests a phone code, rejects a wrong code,
 * and signs in with the code the server returns in devCode.
 */
package ru.elvinex.mobile.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthApiTest {
    private val api = ApiClient()

    @Test
    fun registerThenSignInAndAWrongPasswordShowsTheRefusal() {
        val n = System.nanoTime()
        // The email is given with spaces and capitals, and login below with the trimmed,
        // lower-case form works.
        val made = api.register("Anna$n", " U$n@T.local ", "pw-1", "", consentPdn = true, acceptTerms = true).ok()
        val signedIn = api.login("u$n@t.local", "pw-1").ok()
        assertEquals(made.id, signedIn.id)
        // The nickname is the registered name in lower case.
        assertEquals("anna$n", signedIn.nickname)
        val refused = api.login("u$n@t.local", "pw-2").err()
        assertEquals("WRONG_PASSWORD" to "Неверный пароль", refused.code to refused.message)
    }

    @Test
    fun phoneCodeIsRequestedThenVerified() {
        // Uses +7 and ten digits: nanoTime modulo 10^10, padded on the left with '1'. For example,
        // 12345 becomes "1111112345".
        val phone = "+7" + (System.nanoTime() % 10_000_000_000L).toString().padStart(10, '1')
        val sent = api.requestPhoneOtp(phone, consentPdn = true, acceptTerms = true).ok()
        assertTrue(sent.devCode.length == 6 && !sent.userExists)
        // Picks a six-digit code that is sure to differ from the real one.
        val wrong = if (sent.devCode == "000000") "111111" else "000000"
        assertEquals("Неверный код", api.verifyPhoneOtp(phone, wrong, name = "Olga").err().message)
        val user = api.verifyPhoneOtp(phone, sent.devCode, name = "Olga").ok()
        // A verified code signs in with that phone and sets the given name.
        assertEquals(phone to "Olga", user.phone to user.name)
    }
}
