/*
 * Draws a bell icon as a DrawScope lambda, layered back to front: a hanging loop arc at the top,
 * the gradient-filled body path, a translucent white highlight, a lip oval across the mouth with a
 * darker inner shadow, then a clapper stem ending in a ball. Later draws paint over earlier ones,
 * so this order decides which shapes show on top. Positions are fractions of width or height,
 * centred horizontally on cx.
 */
package ru.elvinex.mobile.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

internal val RealisticBellDraw: DrawScope.() -> Unit = {
    val w = size.width
    val h = size.height
    val cx = w / 2f
    val ringColor = Color(0xFFE8EEF6)
    drawArc(
        color = ringColor,
        startAngle = 200f,
        sweepAngle = 140f,
        useCenter = false,
        topLeft = Offset(cx - w * 0.12f, h * 0.02f),
        size = Size(w * 0.24f, h * 0.22f),
        style = Stroke(width = w * 0.07f, cap = StrokeCap.Round),
    )
    val bell = Path().apply {
        // The body starts at the left side, 34% of width left of centre, at 55% height.
        moveTo(cx - w * 0.34f, h * 0.55f)
        // Both control points sit at 22% height, but the dome's actual top lands near 30%: at t =
        // 0.5 the curve gives 0.125·0.55·2 + 0.375·0.22·2 ≈ 0.30.
        cubicTo(
            cx - w * 0.34f, h * 0.22f,
            cx + w * 0.34f, h * 0.22f,
            cx + w * 0.34f, h * 0.55f,
        )
        // Flares outward to 38% of width at 62% height, wider than the dome, forming the rim.
        lineTo(cx + w * 0.38f, h * 0.62f)
        // Control points at 58% height, above the 62% corners, make the bottom edge bow upward to
        // about 59% at its middle.
        cubicTo(
            cx + w * 0.2f, h * 0.58f,
            cx - w * 0.2f, h * 0.58f,
            cx - w * 0.38f, h * 0.62f,
        )
        // Closing adds a short straight edge from the left rim corner back to the start point.
        close()
    }
    drawPath(
        path = bell,
        brush = Brush.verticalGradient(
            colors = listOf(
                Color(0xFFFFF1B0),
                Color(0xFFFFD24A),
                Color(0xFFF0A820),
                Color(0xFFD88810),
            ),
            startY = h * 0.18f,
            endY = h * 0.62f,
        ),
    )
    drawOval(
        color = Color.White.copy(alpha = 0.35f),
        topLeft = Offset(cx - w * 0.22f, h * 0.28f),
        size = Size(w * 0.14f, h * 0.18f),
    )
    drawOval(
        brush = Brush.verticalGradient(
            colors = listOf(Color(0xFFFFE08A), Color(0xFFC87810)),
        ),
        topLeft = Offset(cx - w * 0.4f, h * 0.56f),
        size = Size(w * 0.8f, h * 0.18f),
    )
    drawOval(
        color = Color(0xFF8A5508).copy(alpha = 0.35f),
        topLeft = Offset(cx - w * 0.3f, h * 0.6f),
        size = Size(w * 0.6f, h * 0.1f),
    )
    drawRoundRect(
        brush = Brush.verticalGradient(
            colors = listOf(Color(0xFFFFC94A), Color(0xFFB86A08)),
        ),
        topLeft = Offset(cx - w * 0.05f, h * 0.68f),
        size = Size(w * 0.1f, h * 0.14f),
        cornerRadius = CornerRadius(w * 0.05f, w * 0.05f),
    )
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(Color(0xFFFFE08A), Color(0xFFC87810)),
            center = Offset(cx - w * 0.02f, h * 0.84f),
        ),
        radius = w * 0.09f,
        center = Offset(cx, h * 0.86f),
    )
}
