/*
 * Builds the create-channel call from form values and chooses the scope string to send.
 */
package ru.elvinex.mobile.ui.channels

import androidx.compose.runtime.MutableState
import ru.elvinex.mobile.data.ApiClient
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.data.ChannelMutation
import ru.elvinex.mobile.data.UserSession

/**
 * With parent "a1", the value of createParentScope is sent whatever personal says. A blank parent
 * such as " " counts as none, so personal true then sends "personal".
 */
suspend fun createChannelRequest(api: ApiClient, user: UserSession, title: String, description: String, parent: String?, personal: Boolean, indexed: Boolean, writePolicy: String, createParentScope: MutableState<String>): ApiResult<ChannelMutation> {
    // A child channel takes the parent's scope; a top-level one is personal or public.
    return api.createChannel(user.email, title, description, if (parent != null && !parent.isBlank()) createParentScope.value else if (personal) "personal" else "public", parent, indexed, writePolicy)
}
