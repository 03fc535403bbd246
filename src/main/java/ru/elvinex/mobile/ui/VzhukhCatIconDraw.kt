/*
 * Paints a cartoon cat in a wizard hat holding a wand, scaled to the canvas size. The object is
 * itself a DrawScope function, so it can be passed wherever a drawing lambda is expected. Each
 * shape is placed as a fraction of the width, the height or the head radius, so the icon fits any
 * size. Shapes are painted in order, and each one covers those before it.
 */
package ru.elvinex.mobile.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.cos
import kotlin.math.sin

/** Wizard cat icon drawn on a Canvas: hat, head, ears, face, wand with a star and sparkles. */
internal object VzhukhCatIconDraw : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        val w = canvas.size.width
        val h = canvas.size.height
        // Head centre sits a little left of middle and below middle; on a 100×100 canvas it is
        // (46, 58) with radius 30, so the head spans y 28 to 88.
        val catCx = w * 0.46f
        val catCy = h * 0.58f
        // Derived from width only, so on a non-square canvas the head and face scale with width,
        // while hat and wand-tip heights follow height.
        val hr = w * 0.30f

        // Hat
        val hat = Path().apply {
            // Triangle from apex (46, 2) to a base at y 40 spanning x 24 to 68 on a 100×100
            // canvas; the head, painted later, covers its lower part.
            moveTo(catCx, h * 0.02f)
            lineTo(catCx + w * 0.22f, h * 0.40f)
            lineTo(catCx - w * 0.22f, h * 0.40f)
            close()
        }
        val hatBrush = Brush.verticalGradient(
            listOf(Color(0xFFFF5A5A), Color(0xFFE0123A), Color(0xFFB00028)),
        )
        canvas.drawPath(hat, hatBrush)

        // Hat dots
        val hatDot = Color(0xFFFFE066)
        canvas.drawCircle(hatDot, w * 0.035f, Offset(catCx - w * 0.04f, h * 0.16f))
        canvas.drawCircle(hatDot, w * 0.03f, Offset(catCx + w * 0.05f, h * 0.24f))
        canvas.drawCircle(hatDot, w * 0.028f, Offset(catCx - w * 0.02f, h * 0.30f))

        // Hat brim
        canvas.drawOval(
            color = Color(0xFFFFF2B0),
            topLeft = Offset(catCx - w * 0.24f, h * 0.36f),
            size = Size(w * 0.48f, h * 0.08f),
        )

        // Head
        val headBrush = Brush.radialGradient(
            listOf(
                Color(0xFFFFC878),
                Color(0xFFE89040),
                Color(0xFFC86A28),
            ),
            center = Offset(catCx - hr * 0.25f, catCy - hr * 0.3f),
            radius = hr * 1.2f,
        )
        canvas.drawCircle(headBrush, hr, Offset(catCx, catCy))

        // Ears
        val earColor = Color(0xFFE89040)
        // Ears are painted after the head so they lie over its outline; on 100×100 the left ear
        // tip is at (14.5, 26.5), above and outside the head circle.
        canvas.drawPath(
            Path().apply {
                moveTo(catCx - hr * 0.78f, catCy - hr * 0.35f)
                lineTo(catCx - hr * 1.05f, catCy - hr * 1.05f)
                lineTo(catCx - hr * 0.25f, catCy - hr * 0.75f)
                close()
            },
            earColor,
        )
        canvas.drawPath(
            Path().apply {
                moveTo(catCx + hr * 0.78f, catCy - hr * 0.35f)
                lineTo(catCx + hr * 1.05f, catCy - hr * 1.05f)
                lineTo(catCx + hr * 0.25f, catCy - hr * 0.75f)
                close()
            },
            earColor,
        )

        // Inner ears
        canvas.drawPath(
            Path().apply {
                moveTo(catCx - hr * 0.7f, catCy - hr * 0.4f)
                lineTo(catCx - hr * 0.92f, catCy - hr * 0.88f)
                lineTo(catCx - hr * 0.4f, catCy - hr * 0.68f)
                close()
            },
            Color(0xFFFFA8B8),
        )
        canvas.drawPath(
            Path().apply {
                moveTo(catCx + hr * 0.7f, catCy - hr * 0.4f)
                lineTo(catCx + hr * 0.92f, catCy - hr * 0.88f)
                lineTo(catCx + hr * 0.4f, catCy - hr * 0.68f)
                close()
            },
            Color(0xFFFFA8B8),
        )

        // Eyes
        canvas.drawOval(
            Color(0xFF1A2433),
            Offset(catCx - hr * 0.55f, catCy - hr * 0.18f),
            Size(hr * 0.38f, hr * 0.42f),
        )
        canvas.drawOval(
            Color(0xFF1A2433),
            Offset(catCx + hr * 0.17f, catCy - hr * 0.18f),
            Size(hr * 0.38f, hr * 0.42f),
        )
        // Both highlights sit 0.04 radii left of their eye centres and 0.11 radii above, so the
        // light seems to come from one side.
        canvas.drawCircle(Color.White, hr * 0.08f, Offset(catCx - hr * 0.40f, catCy - hr * 0.08f))
        canvas.drawCircle(Color.White, hr * 0.08f, Offset(catCx + hr * 0.32f, catCy - hr * 0.08f))

        // Nose + mouth
        canvas.drawOval(
            Color(0xFFE06A7A),
            Offset(catCx - hr * 0.1f, catCy + hr * 0.12f),
            Size(hr * 0.2f, hr * 0.12f),
        )
        // The line runs from inside the nose oval, which spans 0.12 to 0.24 radii below centre,
        // down to 0.42, the centre of the arc's box.
        canvas.drawLine(
            Color(0xFF7A3A20),
            Offset(catCx, catCy + hr * 0.22f),
            Offset(catCx, catCy + hr * 0.42f),
            strokeWidth = w * 0.02f,
        )
        // Angles run clockwise from the positive x axis with y pointing down, so 20° to 160°
        // traces the lower half of the oval as a smile.
        canvas.drawArc(
            color = Color(0xFF7A3A20),
            startAngle = 20f,
            sweepAngle = 140f,
            useCenter = false,
            topLeft = Offset(catCx - hr * 0.28f, catCy + hr * 0.28f),
            size = Size(hr * 0.56f, hr * 0.28f),
            style = Stroke(width = w * 0.025f, cap = StrokeCap.Round),
        )

        // Wand
        val wandStart = Offset(catCx + hr * 0.55f, catCy + hr * 0.15f)
        // On 100×100 the wand goes from (62.5, 62.5) at the head's right side up to (96, 18) near
        // the top-right corner.
        val wandEnd = Offset(w * 0.96f, h * 0.18f)
        canvas.drawLine(
            Color(0xFFFFE28A),
            wandStart,
            wandEnd,
            strokeWidth = w * 0.045f,
            cap = StrokeCap.Round,
        )

        // Star at the wand tip
        val sx = wandEnd.x
        // The star is centred on the wand end and painted after the wand, so it covers the rounded
        // tip.
        val sy = wandEnd.y
        val sr = w * 0.07f
        val star = Path().apply {
            val spikes = 5
            for (i in 0 until spikes) {
                // Outer points start straight up at -90° and step by 72° (-90, -18, 54, 126, 198);
                // each inner point lies 36° further on at 0.45 times the radius, giving 10
                // vertices.
                val outerAngle = Math.toRadians(-90.0 + i * 360.0 / spikes)
                val innerAngle = Math.toRadians(-90.0 + i * 360.0 / spikes + 180.0 / spikes)
                val ox = (sx + sr * cos(outerAngle)).toFloat()
                val oy = (sy + sr * sin(outerAngle)).toFloat()
                val ix = (sx + sr * 0.45f * cos(innerAngle)).toFloat()
                val iy = (sy + sr * 0.45f * sin(innerAngle)).toFloat()
                // Only the first outer point starts the path; every later point is joined by a
                // line, and close() joins the last inner point back to the start.
                if (i == 0) {
                    moveTo(ox, oy)
                } else {
                    lineTo(ox, oy)
                }
                lineTo(ix, iy)
            }
            close()
        }
        canvas.drawPath(star, Color(0xFFFFF0A0))

        // Sparkles
        canvas.drawCircle(Color(0xFFFFB4FF), w * 0.025f, Offset(sx - w * 0.10f, sy - h * 0.08f))
        canvas.drawCircle(Color(0xFF9BDCFF), w * 0.02f, Offset(sx - w * 0.02f, sy + h * 0.10f))
        canvas.drawCircle(Color(0xFFFFE66D), w * 0.018f, Offset(sx - w * 0.14f, sy + h * 0.02f))
    }
}
