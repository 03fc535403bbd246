/*
 * Shared do-nothing callback for parameters that require a () -> Unit.
 */
package ru.elvinex.mobile.ui

internal val NoOp: () -> Unit = {}
