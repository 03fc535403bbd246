/*
 * A permission-result callback that accepts the grant map and ignores it.
 */
package ru.elvinex.mobile.ui.chat

internal object MeshPermissionResultHandler : (Map<String, @JvmSuppressWildcards Boolean>) -> Unit {
    override fun invoke(grants: Map<String, Boolean>) = Unit
}
