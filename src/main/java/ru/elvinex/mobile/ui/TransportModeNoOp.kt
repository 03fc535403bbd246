package ru.elvinex.mobile.ui

import ru.elvinex.mobile.data.TransportMode

/**
 * Ignores the mode it receives; fits any (TransportMode) -> Unit parameter.
 */
private val TransportModeNoOp: (TransportMode) -> Unit = {}
