package ru.elvinex.mobile.data

/** Маркер сообщения: его id либо, если id пуст, время, направление и текст. */
fun messageMarker(m: ChatMessage): String = if (m.id.isNotBlank()) m.id else "${m.at}|${m.dir}|${m.text}"
