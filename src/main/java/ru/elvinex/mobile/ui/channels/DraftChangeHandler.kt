/*
 * Text-field change handler that stores each edit as the whole new draft text.
 */
package ru.elvinex.mobile.ui.channels

import androidx.compose.runtime.MutableState

internal class DraftChangeHandler(private val draft: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(value: String) {
        draft.value = value
    }
}
