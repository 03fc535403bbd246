/*
 * Click handler that passes null to onScopeFilter as the all-scopes choice.
 */
package ru.elvinex.mobile.ui.channels

internal class ScopeAllClick(private val onScopeFilter: (String?) -> Unit) : Function0<Unit> {
    override fun invoke() {
        onScopeFilter(null)
    }
}
