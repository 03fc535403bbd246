package ru.elvinex.mobile.ui

internal object SiteWebBridgeCallback : (Boolean) -> Unit {
    override fun invoke(flag: Boolean) = Unit
}
