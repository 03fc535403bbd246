package ru.elvinex.mobile.ui.auth

/**
 * Private to this file; with only these two values, a when over them needs no else branch.
 */
private enum class PhoneStep { EnterPhone, EnterCode }
