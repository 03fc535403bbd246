/*
 * Click handler that asks onScopeFilter for the "public" scope string.
 */
package ru.elvinex.mobile.ui.channels

internal class ScopePublicClick(private val onScopeFilter: (String?) -> Unit) : Function0<Unit> {
    override fun invoke() {
        onScopeFilter("public")
    }
}
