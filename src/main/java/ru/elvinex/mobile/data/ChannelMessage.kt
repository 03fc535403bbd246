/*
 * Holds one channel message with optional author fields.
 */
package ru.elvinex.mobile.data

data class ChannelMessage(val id: String, val text: String, val at: Long, val authorName: String = "", val authorNickname: String = "", val authorEmail: String = "") {
  /**
   * Takes the first non-blank of nickname, name and email, then drops one leading "@".
   */
  val authorLabel: String
    get() = (authorNickname.ifBlank { authorName }.ifBlank { authorEmail }).removePrefix("@")
}
