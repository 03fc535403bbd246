package ru.elvinex.mobile.ui.auth

/**
 * The phone steps of AuthScreen; with only these two values, a when over them needs no else branch.
 */
internal enum class PhoneStep { EnterPhone, EnterCode }
