/*
 * Draws an icon as a DrawScope lambda: a radial-gradient disc filling the canvas, then a white
 * vertical rounded bar and an open white ring whose gap sits under the bar. Every position and
 * size is a fraction of the canvas width or height, so the icon scales to whatever size the caller
 * draws it at.
 */
package ru.elvinex.mobile.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * The arc starts at -55° and sweeps 290° clockwise, ending at 235°, so its 70° gap is centred on
 * 270°, straight up, where the bar is drawn.
 */
internal val LogoutIconDraw: DrawScope.() -> Unit = {
    val w = size.width
    val h = size.height
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(Color(0xFFFF8A9A), Color(0xFFE0123A), Color(0xFFA00022)),
            center = Offset(w * 0.3f, h * 0.28f),
        ),
    )
    val white = Color.White
    val barW = w * 0.16f
    drawRoundRect(
        color = white,
        topLeft = Offset(w * 0.5f - barW / 2f, h * 0.14f),
        size = Size(barW, h * 0.34f),
        cornerRadius = CornerRadius(barW, barW),
    )
    val arcD = w * 0.52f
    drawArc(
        color = white,
        startAngle = -55f,
        sweepAngle = 290f,
        useCenter = false,
        topLeft = Offset(w * 0.5f - arcD / 2f, h * 0.52f - arcD / 2f),
        size = Size(arcD, arcD),
        style = Stroke(width = w * 0.12f, cap = StrokeCap.Round),
    )
}
