/*
 * Opens the profile of the user taken from the channels destination.
 */
package ru.elvinex.mobile.ui

import androidx.compose.runtime.MutableState

internal fun openProfileFromChannels(
    dest: AppDestination,
    destination: MutableState<AppDestination>,
): () -> Unit = { destination.value = AppDestination.Profile((dest as AppDestination.Channels).user) }
