/*
 * Plain profile record for a user; only email has no default value.
 */
package ru.elvinex.mobile.data

data class UserSession(
    val id: Long? = null,
    val email: String,
    val phone: String = "",
    val name: String = "",
    val nickname: String = "",
    val avatar: String = "",
    val bio: String = "",
    val theme: String = "light",
    val publicSlug: String = "",
    val cardUrl: String = ""
)
