/*
 * Shows a full-screen loading screen: a vertical gradient backdrop, a 240dp canvas with a soft
 * radial glow under a slowly rotating ring, then the app name and a status label followed by three
 * pulsing dots. One infinite transition drives two floats. rotation (0 to 360) turns the whole
 * ring through withTransform in the draw lambda. dotPhase (0 to 1) is handed to LoadingDotsRow,
 * which turns it into an alpha for each dot. The animation is the only state; all colors are
 * file-level constants.
 */
package ru.elvinex.mobile.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import ru.elvinex.mobile.R

/**
 * Backdrop stops from top to bottom; BgTop is also the last stop of the canvas glow, so the glow's
 * rim fades into that color.
 */
private val BgTop = Color(0xFFF3F6FB)
private val BgMid = Color(0xFFE9EEF6)
private val BgBottom = Color(0xFFDDE5F0)
private val TitleColor = Color(0xFF2A3A4A)
private val StatusColor = Color(0xFF7A8A9A)

/**
 * Base colors of the ring's sweep gradient; the first and last entries are equal, so there is no
 * visible seam where the sweep wraps from 360° back to 0°.
 */
private val sweepRingSoft =
    listOf(
        Color(0xE89BB8D8),
        Color(0xE8C8B8D8),
        Color(0xE8A8C8E8),
        Color(0xE8E8C8C0),
        Color(0xE8B0D0E8),
        Color(0xE8A0B8D0),
        Color(0xE89BB8D8),
    )

@Composable
fun AbsolutLoadingOverlay(modifier: Modifier = Modifier) {
    // Both animated values come from this one transition.
    val transition = rememberInfiniteTransition(label = "absolut_ring")
    // Linear easing with Restart gives a constant turn of about 69° per second (360 / 5.2 s); the
    // jump from 360 back to 0 is invisible because a full turn lands on the same picture.
    val rotation by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec =
            infiniteRepeatable(
                animation = tween(durationMillis = 5200, easing = LinearEasing),
                repeatMode = RepeatMode.Restart,
            ),
        label = "ring_rot",
    )
    // Phase for the dots, one cycle every 1400 ms; LoadingDotsRow scales it by 2π, so the wrap
    // from 1 to 0 lands on the same sine value and the pulse has no jump.
    val dotPhase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec =
            infiniteRepeatable(
                animation = tween(durationMillis = 1400, easing = LinearEasing),
                repeatMode = RepeatMode.Restart,
            ),
        label = "dots",
    )

    Box(
        modifier =
            modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        colors = listOf(BgTop, BgMid, BgBottom),
                    ),
                ),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The canvas is square, so r is half its side: 120dp at 240dp. The glow is a radial
            // gradient filling that circle, and the four arcs are then drawn inside the rotation.
            // The ring's bounds sit outerInset = 11 × 1.08 = 11.88dp in from each edge.
            val draw: DrawScope.() -> Unit = {
                val cx = size.width / 2f
                val cy = size.height / 2f
                val r = size.minDimension / 2f
                val strokeBase = 11.dp.toPx()

                drawCircle(
                    brush =
                        Brush.radialGradient(
                            0f to Color(0xFFE2E9F4),
                            0.12f to Color(0xFFE5EAF3),
                            0.22f to Color(0xFFE8D9EC),
                            0.30f to Color(0xD0E8B888),
                            0.36f to Color(0xD8E89860),
                            0.42f to Color(0xA8E8C0A0),
                            0.48f to Color(0x85D8DCE8),
                            0.54f to Color(0x70D0E4F0),
                            0.60f to Color(0x5AC8E0EE),
                            0.66f to Color(0x48D0E8F2),
                            0.72f to Color(0x5AE0ECF5),
                            0.78f to Color(0x72E8F0F7),
                            0.82f to Color(0x88EDF2F8),
                            0.86f to Color(0xA0F0F4FA),
                            0.90f to Color(0xB8F3F6FB),
                            0.93f to Color(0xD0F4F6FB),
                            0.96f to Color(0xE8F3F6FB),
                            0.98f to Color(0xF3F5F7FB),
                            1f to BgTop,
                            center = Offset(cx, cy),
                            radius = r,
                        ),
                    radius = r,
                    center = Offset(cx, cy),
                )

                val outerInset = strokeBase * 1.08f
                val ringSize =
                    androidx.compose.ui.geometry.Size(
                        width = size.width - outerInset * 2f,
                        height = size.height - outerInset * 2f,
                    )
                val ringTl = Offset(outerInset, outerInset)
                withTransform({ rotate(degrees = rotation, pivot = Offset(cx, cy)) }) {
                    // Outermost and faintest halo, with colors at 28% of their alpha. Its bounds
                    // are pushed 0.42 × 11 = 4.62dp outward from the main ring, to an inset of
                    // 7.26dp, and its stroke is 1.55 × 11 ≈ 17dp wide. The size subtracts twice
                    // the inset, so the arc stays centred.
                    drawArc(
                        brush =
                            Brush.sweepGradient(
                                colors =
                                    sweepRingSoft.map { c -> c.copy(alpha = c.alpha * 0.28f) },
                                center = Offset(cx, cy),
                            ),
                        startAngle = 0f,
                        sweepAngle = 360f,
                        useCenter = false,
                        topLeft = Offset(outerInset - strokeBase * 0.42f, outerInset - strokeBase * 0.42f),
                        size =
                            androidx.compose.ui.geometry.Size(
                                width = size.width - (outerInset - strokeBase * 0.42f) * 2f,
                                height = size.height - (outerInset - strokeBase * 0.42f) * 2f,
                            ),
                        style = Stroke(width = strokeBase * 1.55f),
                    )
                    // Middle halo, with colors at 55% of their alpha. It is pushed out by only
                    // 0.18 × 11 = 1.98dp (an inset of 9.9dp) with a stroke about 12.3dp wide, so
                    // it falls between the faint halo and the main ring.
                    drawArc(
                        brush =
                            Brush.sweepGradient(
                                colors =
                                    sweepRingSoft.map { c -> c.copy(alpha = c.alpha * 0.55f) },
                                center = Offset(cx, cy),
                            ),
                        startAngle = 0f,
                        sweepAngle = 360f,
                        useCenter = false,
                        topLeft = Offset(outerInset - strokeBase * 0.18f, outerInset - strokeBase * 0.18f),
                        size =
                            androidx.compose.ui.geometry.Size(
                                width = size.width - (outerInset - strokeBase * 0.18f) * 2f,
                                height = size.height - (outerInset - strokeBase * 0.18f) * 2f,
                            ),
                        style = Stroke(width = strokeBase * 1.12f),
                    )
                    // Main ring at full base colors and an 11dp stroke. A stroke is centred on the
                    // arc's bounds, so the paint covers about 6.4dp to 17.4dp in from the canvas
                    // edge. All four arcs sweep a full 360°, so the turning is seen only as the
                    // gradient colors moving around.
                    drawArc(
                        brush = Brush.sweepGradient(sweepRingSoft, Offset(cx, cy)),
                        startAngle = 0f,
                        sweepAngle = 360f,
                        useCenter = false,
                        topLeft = ringTl,
                        size = ringSize,
                        style = Stroke(width = strokeBase),
                    )
                    // Thin translucent white line, 0.22 × 11 ≈ 2.4dp wide. Its top-left moves in
                    // by 0.08 × stroke and its size shrinks by twice that (0.16), so it stays
                    // concentric, just inside the main ring's centre line.
                    drawArc(
                        color = Color(0x28FFFFFF),
                        startAngle = 0f,
                        sweepAngle = 360f,
                        useCenter = false,
                        topLeft = Offset(ringTl.x + strokeBase * 0.08f, ringTl.y + strokeBase * 0.08f),
                        size =
                            androidx.compose.ui.geometry.Size(
                                width = ringSize.width - strokeBase * 0.16f,
                                height = ringSize.height - strokeBase * 0.16f,
                            ),
                        style = Stroke(width = strokeBase * 0.22f),
                    )
                }
            }
            // The 240dp side fixes r at 120dp. Strokes and insets are in fixed dp, so a smaller
            // canvas would leave a thinner inner hole, not a smaller copy of the ring.
            Canvas(modifier = Modifier.size(240.dp), onDraw = draw)

            Spacer(Modifier.height(30.dp))

            Text(
                text = stringResource(R.string.app_name),
                color = TitleColor,
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 5.sp,
                textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(26.dp))

            // dotPhase is read here during composition, so this row recomposes with each new frame
            // value.
            LoadingDotsRow(
                label = stringResource(R.string.absolut_splash_status),
                baseColor = StatusColor,
                dotPhase = dotPhase,
            )
        }
    }
}

/**
 * Draws the status label followed by three dot glyphs. Each dot's alpha comes from its own sine
 * wave, so the dots brighten one after another.
 */
@Composable
private fun LoadingDotsRow(
    label: String,
    baseColor: Color,
    dotPhase: Float,
) {
    Row(
        modifier = Modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        Text(
            text = label,
            color = baseColor,
            fontSize = 15.sp,
            fontWeight = FontWeight.Normal,
            letterSpacing = 0.2.sp,
        )
        Spacer(Modifier.width(2.dp))
        // Яркость каждой точки меняется по синусоиде, фазы точек сдвинуты на треть периода
        repeat(3) { i ->
            val d = kotlin.math.sin((dotPhase + i / 3.0) * (2.0 * Math.PI))
            // (d + 1) / 2 maps d from -1..1 onto 0..1, and the rest maps that onto 0.14..1.0. For
            // example, d = 0 gives 0.57, 0.866 gives about 0.94 and -0.866 gives about 0.20.
            // coerceIn only holds the value inside 0.12..1 against rounding, since the formula
            // never goes below 0.14.
            val dotAlpha =
                (0.14f + ((d + 1.0) / 2.0).toFloat() * 0.86f).coerceIn(0.12f, 1f)
            // Each dot gets a fixed 5dp box with centred text, so the spacing between the dots
            // stays even.
            Text(
                text = ".",
                modifier = Modifier.width(5.dp),
                color = baseColor.copy(alpha = dotAlpha),
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
        }
    }
}
