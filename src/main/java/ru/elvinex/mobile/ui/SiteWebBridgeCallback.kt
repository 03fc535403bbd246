package ru.elvinex.mobile.ui

private object SiteWebBridgeCallback : (Boolean) -> Unit {
    override fun invoke(flag: Boolean) = Unit
}
