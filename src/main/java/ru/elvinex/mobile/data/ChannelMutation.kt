/*
 * Carries an optional single channel and a channel list, defaulting to null and empty.
 */
package ru.elvinex.mobile.data

data class ChannelMutation(
  val channel: ChannelItem? = null,
  val channels: List<ChannelItem> = emptyList(),
)
