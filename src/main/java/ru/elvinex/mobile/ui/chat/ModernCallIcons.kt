package ru.elvinex.mobile.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Call icon (placeholder shape). */
@Composable
internal fun ModernPhoneIcon(tint: Color) {
    Box(Modifier.size(18.dp).clip(CircleShape).background(tint))
}

/** Video-call icon (placeholder shape). */
@Composable
internal fun ModernVideoIcon(tint: Color) {
    Box(Modifier.size(width = 22.dp, height = 15.dp).clip(RoundedCornerShape(4.dp)).background(tint))
}
