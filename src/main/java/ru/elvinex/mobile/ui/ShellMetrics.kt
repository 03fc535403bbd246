package ru.elvinex.mobile.ui

import androidx.compose.ui.unit.Dp

/** Size metrics for the app shell layout. */
data class ShellMetrics(
    val railWidth: Dp,
    val iconBtn: Dp,
    val avatar: Dp,
    val labelSp: Float,
    val gap: Dp,
    val isTablet: Boolean,
    val contentMaxWidth: Dp?,
)
