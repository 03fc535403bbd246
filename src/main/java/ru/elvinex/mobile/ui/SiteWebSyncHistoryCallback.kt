package ru.elvinex.mobile.ui

private object SiteWebSyncHistoryCallback : () -> Unit {
    override fun invoke() = Unit
}
