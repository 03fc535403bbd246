/*
 * Wraps the controller's media URL lookup as a plain function from path to URL.
 */
package ru.elvinex.mobile.ui.chat

import ru.elvinex.mobile.data.ChatController

private class ResolveMediaUrl(
    private val controller: ChatController,
) : (String) -> String {
    override fun invoke(path: String): String = controller.mediaUrl(path)
}
