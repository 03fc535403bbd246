/*
 * Does nothing when called; it fills a required () -> Unit callback.
 */
package ru.elvinex.mobile.ui.settings

object NativeSettingsNoop1 : () -> Unit {
    override fun invoke() {
    }
}
