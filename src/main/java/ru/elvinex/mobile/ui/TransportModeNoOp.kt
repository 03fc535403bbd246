/*
 * Do-nothing callback for parameters expecting a (TransportMode) -> Unit.
 */
package ru.elvinex.mobile.ui

import ru.elvinex.mobile.data.TransportMode

internal val TransportModeNoOp: (TransportMode) -> Unit = {}
