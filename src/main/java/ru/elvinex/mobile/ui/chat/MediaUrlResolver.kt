/*
 * Adapts the controller's mediaUrl to a plain function from media path to string.
 */
package ru.elvinex.mobile.ui.chat

import ru.elvinex.mobile.data.ChatController

internal class MediaUrlResolver(
    private val controller: ChatController,
) : (String) -> String {
    override fun invoke(path: String): String = controller.mediaUrl(path)
}
