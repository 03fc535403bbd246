/*
 * Carries decoded peer-link fields; hasIdentity needs a node id or nickname, and bestNickname
 * falls back to the slug.
 */
package ru.elvinex.mobile.mesh

data class PeerQrPayload(
    val version: Int = 1,
    val nodeId: String = "",
    val nickname: String = "",
    val slug: String = "",
    val name: String = "",
) {
    val hasIdentity: Boolean
        get() = nodeId.isNotBlank() || nickname.isNotBlank()

    val bestNickname: String
        get() = nickname.removePrefix("@").ifBlank { slug.removePrefix("@") }.trim()
}
