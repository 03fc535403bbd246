/*
 * Immutable channel record combining metadata, the current user's permissions, counts and embedded
 * messages; defaults let a channel be built from only its id and title.
 */
package ru.elvinex.mobile.data

data class ChannelItem(
  val id: String,
  val title: String,
  val description: String = "",
  val ownerEmail: String = "",
  val ownerNickname: String = "",
  val scope: String = "public",
  val parentId: String? = null,
  val indexed: Boolean = true,
  val writePolicy: String = "everyone",
  val isOwner: Boolean = false,
  val isMember: Boolean = false,
  val canWrite: Boolean = false,
  val messagesCount: Int = 0,
  val hasChildren: Boolean = false,
  val updatedAt: Long = 0L,
  val messages: List<ChannelMessage> = emptyList(),
) {
  /**
   * Only the exact value "personal" gets the personal label; every other scope, including
   * unexpected ones, shows the public label.
   */
  val scopeLabel: String
    get() = if (scope == "personal") "Личный" else "Общественный"
}
