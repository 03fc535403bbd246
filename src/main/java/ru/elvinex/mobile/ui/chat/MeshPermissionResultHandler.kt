package ru.elvinex.mobile.ui.chat

/**
 * Every grant result is discarded; nothing here reacts to a denial.
 */
internal object MeshPermissionResultHandler : (Map<String, @JvmSuppressWildcards Boolean>) -> Unit {
    override fun invoke(it: Map<String, Boolean>) = Unit
}
