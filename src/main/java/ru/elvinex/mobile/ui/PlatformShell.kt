/*
 * Lays out the app frame: an optional vertical navigation rail with a content area beside it. The
 * code first decides between phone and tablet from the layout mode or, in auto mode, from the
 * available width. It then packs the sizes into ShellMetrics, which both the rail items and the
 * content lambda receive. The rail holds the avatar, one item per PlatformNav entry, then QR, a
 * transport-mode menu and logout, and every click goes straight to the caller's callbacks. Icons
 * are drawn on Canvas, partly from shared drawing lambdas and partly from simple placeholder
 * shapes.
 */
package ru.elvinex.mobile.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import ru.elvinex.mobile.data.TransportMode
import ru.elvinex.mobile.data.UserSession
import ru.elvinex.mobile.ui.i18n.uiStrings
import ru.elvinex.mobile.ui.theme.absolutPalette

/**
 * Оболочка приложения: нав-рейл слева (аватар → профиль, разделы, QR, «Связь», выход) и область
 * содержимого. Рейл прячется, пока открыт чат ([chatRailCollapsed]). Планшетный вид — по
 * [layoutMode] или, в режиме «авто», при ширине ≥ 600 dp.
 */
@Composable
internal fun PlatformShell(
    user: UserSession,
    avatarUrl: String,
    selected: PlatformNav,
    layoutMode: LayoutMode,
    transportMode: TransportMode,
    chatRailCollapsed: Boolean,
    onOpenProfile: () -> Unit = NoOp,
    onShowMyQr: () -> Unit = NoOp,
    onTransportMode: (TransportMode) -> Unit = TransportModeNoOp,
    onLogout: () -> Unit = NoOp,
    onNavigate: (PlatformNav) -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable (ShellMetrics) -> Unit,
) {
    val palette = absolutPalette()
    val strings = uiStrings()
    // BoxWithConstraints supplies maxWidth, the width the parent offers, which auto mode compares
    // with 600 dp: 412 dp gives the phone layout, 800 dp the tablet one.
    BoxWithConstraints(modifier.background(palette.contentBrush)) {
        val tablet = when (layoutMode) {
            LayoutMode.Tablet -> true
            LayoutMode.Phone -> false
            LayoutMode.Auto -> maxWidth >= 600.dp
        }
        // The tablet set uses larger sizes and passes 1200 dp where the phone set passes null;
        // below, contentMaxWidth caps the content only when it is not null.
        val metrics = if (tablet) {
            ShellMetrics(96.dp, 44.dp, 56.dp, 12f, 14.dp, true, 1200.dp)
        } else {
            ShellMetrics(72.dp, 34.dp, 42.dp, 9f, 8.dp, false, null)
        }
        Row(Modifier.fillMaxSize()) {
            // A collapsed rail leaves composition entirely, so its scroll position and menu flag
            // are forgotten and recreated when the rail comes back.
            if (!chatRailCollapsed) {
                val railScroll = rememberScrollState()
                val railScrollScope = rememberCoroutineScope()
                // Local UI state that starts closed each time the rail is recreated.
                val linkMenuOpen = remember { mutableStateOf(false) }
                Column(
                    modifier = Modifier
                        .width(metrics.railWidth)
                        .fillMaxHeight()
                        .background(palette.sidebarBrush)
                        .pointerInput(Unit) {
                            // Hands vertical drags to RailDragHandler together with this rail's
                            // scroll state and a coroutine scope; verticalScroll is applied after
                            // it.
                            detectVerticalDragGestures(onVerticalDrag = RailDragHandler(railScrollScope, railScroll))
                        }
                        .verticalScroll(railScroll)
                        .padding(vertical = metrics.gap),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(metrics.gap),
                ) {
                    // The clip keeps the image inside the circle; tapping anywhere in it opens the
                    // profile.
                    Box(
                        modifier = Modifier
                            .size(metrics.avatar)
                            .clip(CircleShape)
                            .background(palette.card)
                            .clickable(onClick = onOpenProfile),
                        contentAlignment = Alignment.Center,
                    ) {
                        // A blank URL shows the first letter of the name, upper-cased; a name that
                        // is empty or starts with a space gives ?. For example, anna shows A.
                        if (avatarUrl.isNotBlank()) {
                            AsyncImage(
                                model = avatarUrl,
                                contentDescription = "Аватар",
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                            )
                        } else {
                            Text(
                                text = user.name.take(1).uppercase().ifBlank { "?" },
                                color = palette.title,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                    // Items follow the enum's declaration order. Both when expressions are
                    // exhaustive, so a new PlatformNav entry will not compile until it has a label
                    // and an icon.
                    for (nav in PlatformNav.entries) {
                        val label = when (nav) {
                            PlatformNav.Best -> strings.best
                            PlatformNav.Shorts -> strings.shorts
                            PlatformNav.Live -> strings.live
                            PlatformNav.Subs -> strings.subs
                            PlatformNav.History -> strings.history
                            PlatformNav.Chats -> strings.chats
                            PlatformNav.Channels -> strings.channels
                            PlatformNav.Settings -> strings.settings
                        }
                        // Placeholders for the missing art: one solid shape each, in the label colour.
                        val icon: DrawScope.() -> Unit = when (nav) {
                            // Shorts and Subs use shared drawing lambdas; the other entries get a
                            // solid shape in the label colour.
                            PlatformNav.Shorts -> VzhukhCatIconDraw
                            PlatformNav.Subs -> RealisticBellDraw
                            // Five-pointed star whose inner vertices sit at 45% of the outer
                            // radius.
                            PlatformNav.Best -> placeholderPolygon(palette.sidebarLabel, 5, inner = 0.45f)
                            // Double braces: the outer pair is the branch, the inner pair is the
                            // drawing lambda. The radius is a third of the smaller side.
                            PlatformNav.Live -> { { drawCircle(palette.sidebarLabel, radius = size.minDimension / 3f) } }
                            PlatformNav.History -> placeholderPolygon(palette.sidebarLabel, 4)
                            // Rounded rectangle two thirds wide and half high, centred because it
                            // starts at one sixth of the width and one quarter of the height.
                            PlatformNav.Chats -> { {
                                drawRoundRect(
                                    palette.sidebarLabel,
                                    topLeft = Offset(size.width / 6f, size.height / 4f),
                                    size = Size(size.width * 2f / 3f, size.height / 2f),
                                    cornerRadius = CornerRadius(size.minDimension / 8f),
                                )
                            } }
                            PlatformNav.Channels -> placeholderPolygon(palette.sidebarLabel, 3)
                            PlatformNav.Settings -> placeholderPolygon(palette.sidebarLabel, 6)
                        }
                        // Active when the entry equals selected. The click lambda captures this
                        // iteration's nav, so each item reports its own entry.
                        RailItem(label, nav == selected, metrics, { onNavigate(nav) }, icon)
                    }
                    // center / 2 and size / 2 give the middle half of the canvas; on 40×40 px the
                    // square spans 10 to 30 on both axes.
                    RailItem(strings.qr, false, metrics, onShowMyQr) {
                        drawRect(palette.sidebarLabel, topLeft = center / 2f, size = size / 2f)
                    }
                    // The Box anchors the DropdownMenu to the link item, so the menu opens beside
                    // that item.
                    Box {
                        RailItem(strings.link, false, metrics, { linkMenuOpen.value = true }) {
                            drawOval(
                                palette.sidebarLabel,
                                topLeft = Offset(size.width / 3f, size.height / 6f),
                                size = Size(size.width / 3f, size.height * 2f / 3f),
                            )
                        }
                        DropdownMenu(
                            expanded = linkMenuOpen.value,
                            onDismissRequest = { linkMenuOpen.value = false },
                        ) {
                            // One item per TransportMode entry. The label gets both the current
                            // mode and this entry, and the click handler also receives the menu's
                            // open flag.
                            for (mode in TransportMode.entries) {
                                DropdownMenuItem(
                                    text = { TransportModeLabel(transportMode, mode) },
                                    onClick = TransportModeMenuItemClick(onTransportMode, mode, linkMenuOpen),
                                )
                            }
                        }
                    }
                    RailItem(strings.logout, false, metrics, onLogout, LogoutIconDraw)
                }
            }
            // weight(1f) gives the content all the width the rail leaves, which is the full width
            // while the rail is hidden.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                contentAlignment = Alignment.TopCenter,
            ) {
                // With a cap, the content is at most that wide and TopCenter centres it. Without a
                // cap, the bare Modifier lets it fill the area.
                Box((metrics.contentMaxWidth?.let { Modifier.widthIn(max = it) } ?: Modifier).fillMaxSize()) {
                    content(metrics)
                }
            }
        }
    }
}

/** Пункт рейла: значок на Canvas и подпись. */
@Composable
private fun RailItem(
    label: String,
    active: Boolean,
    metrics: ShellMetrics,
    onClick: () -> Unit,
    icon: DrawScope.() -> Unit,
) {
    val palette = absolutPalette()
    // The background sits between the two paddings, so the highlight and the click area are inset
    // 4 dp on each side and include the 2 dp vertical padding.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp)
            .background(if (active) palette.sidebarActive else Color.Transparent, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Draws the icon lambda on a square canvas of metrics.iconBtn; every icon sizes itself
        // from this canvas.
        Canvas(Modifier.size(metrics.iconBtn), onDraw = icon)
        // maxLines = 1 keeps every item one line tall, and longer labels are clipped.
        Text(
            text = label,
            color = palette.sidebarLabel,
            fontSize = metrics.labelSp.sp,
            fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
    }
}

/** A regular polygon, or a star when [inner] (the inner radius as a share of the outer) is below 1, point up. */
private fun placeholderPolygon(color: Color, corners: Int, inner: Float = 1f): DrawScope.() -> Unit = {
    val r = size.minDimension / 3f
    val steps = if (inner < 1f) corners * 2 else corners
    val path = Path()
    for (i in 0 until steps) {
        // Angles start at −π/2 (straight up) and step evenly. Because screen y grows downward,
        // they run clockwise. With corners 4 the steps are −90°, 0°, 90° and 180°, a diamond with
        // a point at the top.
        val a = -PI / 2 + 2 * PI * i / steps
        // In star mode the odd vertices use the inner radius, so points and notches alternate. r
        // is a third of the smaller side, so on a 48 px canvas r is 16 and inner 0.45 puts the
        // notches at 7.2 px.
        val ri = if (inner < 1f && i % 2 == 1) r * inner else r
        val x = center.x + ri * cos(a).toFloat()
        val y = center.y + ri * sin(a).toFloat()
        // The first vertex starts the path; close then joins the last vertex back to it.
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    path.close()
    drawPath(path, color)
}
