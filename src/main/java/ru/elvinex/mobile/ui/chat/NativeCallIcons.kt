package ru.elvinex.mobile.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

// Значки звонка и видеозвонка: пока рисунка нет, одна сплошная фигура цвета tint.

@Composable
internal fun ModernPhoneIcon(tint: Color) {
    Box(Modifier.size(20.dp).background(tint, CircleShape).semantics { contentDescription = "Позвонить" })
}

@Composable
internal fun ModernVideoIcon(tint: Color) {
    Box(Modifier.size(width = 22.dp, height = 16.dp).background(tint, RoundedCornerShape(4.dp)).semantics { contentDescription = "Видеовызов" })
}
