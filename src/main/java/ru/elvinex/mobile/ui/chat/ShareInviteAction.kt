/*
 * A callback that hands the context, the current session and the node id to PeerQr.shareInvite
 * each time it is invoked.
 */
package ru.elvinex.mobile.ui.chat

import android.content.Context
import ru.elvinex.mobile.data.UserSession
import ru.elvinex.mobile.mesh.PeerQr

internal class ShareInviteAction(
    private val context: Context,
    private val user: UserSession,
    private val nodeId: String
) : () -> Unit {
    override fun invoke() {
        PeerQr.shareInvite(context, user, nodeId)
    }
}
