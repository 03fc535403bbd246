package ru.elvinex.mobile.ui.chat

import ru.elvinex.mobile.data.ChatMessage

// Messages without an id get a key built from their content.
internal val ChatDetailPaneMessageKey: (ChatMessage) -> Any = {
    it.id.ifBlank { "${it.at}-${it.dir}-${it.text}-${it.fileName}" }
}
