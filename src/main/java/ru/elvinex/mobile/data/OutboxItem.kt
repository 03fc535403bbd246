/*
 * Holds one queued outgoing chat message with its local-ack and server-sync flags.
 */
package ru.elvinex.mobile.data

data class OutboxItem(
    val id: String,
    val chatId: String,
    val peerEmail: String,
    val text: String,
    val createdAt: Long,
    val localAcked: Boolean = false,
    val serverSynced: Boolean = false,
)
