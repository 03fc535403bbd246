package ru.elvinex.mobile.ui

internal object SiteWebSyncHistoryCallback : () -> Unit {
    override fun invoke() = Unit
}
