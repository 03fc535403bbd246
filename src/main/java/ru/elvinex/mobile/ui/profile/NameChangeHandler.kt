/*
 * Builds a text-change callback that stores each new value in name.
 */
package ru.elvinex.mobile.ui.profile

import androidx.compose.runtime.MutableState

fun nameChangeHandler(name: MutableState<String>): (String) -> Unit {
    return { value: String -> name.value = value }
}
