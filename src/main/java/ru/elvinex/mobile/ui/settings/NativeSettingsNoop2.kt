/*
 * Does nothing when called; it fills a required () -> Unit callback.
 */
package ru.elvinex.mobile.ui.settings

object NativeSettingsNoop2 : () -> Unit {
    override fun invoke() {
    }
}
