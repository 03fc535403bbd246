/*
 * Builds a text-change callback that writes each new value into bio.
 */
package ru.elvinex.mobile.ui.profile

import androidx.compose.runtime.MutableState

fun bioChangeHandler(bio: MutableState<String>): (String) -> Unit {
    return { value: String -> bio.value = value }
}
