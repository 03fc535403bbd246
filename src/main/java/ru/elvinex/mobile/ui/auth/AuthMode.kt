/*
 * Three auth modes; submitEmailResult accepts only the two email modes.
 */
package ru.elvinex.mobile.ui.auth

internal enum class AuthMode { Phone, EmailLogin, EmailRegister }
