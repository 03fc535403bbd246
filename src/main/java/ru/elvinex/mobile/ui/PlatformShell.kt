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
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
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
    onOpenProfile: () -> Unit = PlatformShellNoOp,
    onShowMyQr: () -> Unit = PlatformShellNoOp,
    onTransportMode: (TransportMode) -> Unit = TransportModeNoOp,
    onLogout: () -> Unit = PlatformShellNoOp,
    onNavigate: (PlatformNav) -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable (ShellMetrics) -> Unit,
) {
    val palette = absolutPalette()
    val strings = uiStrings()
    BoxWithConstraints(modifier.background(palette.contentBrush)) {
        val tablet = when (layoutMode) {
            LayoutMode.Tablet -> true
            LayoutMode.Phone -> false
            LayoutMode.Auto -> maxWidth >= 600.dp
        }
        val metrics = if (tablet) {
            ShellMetrics(96.dp, 44.dp, 56.dp, 12f, 14.dp, true, 1200.dp)
        } else {
            ShellMetrics(72.dp, 34.dp, 42.dp, 9f, 8.dp, false, null)
        }
        Row(Modifier.fillMaxSize()) {
            if (!chatRailCollapsed) {
                val railScroll = rememberScrollState()
                val railScrollScope = rememberCoroutineScope()
                val linkMenuOpen = remember { mutableStateOf(false) }
                Column(
                    modifier = Modifier
                        .width(metrics.railWidth)
                        .fillMaxHeight()
                        .background(palette.sidebarBrush)
                        .pointerInput(Unit) {
                            detectVerticalDragGestures(onVerticalDrag = RailDragHandler(railScrollScope, railScroll))
                        }
                        .verticalScroll(railScroll)
                        .padding(vertical = metrics.gap),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(metrics.gap),
                ) {
                    Box(
                        modifier = Modifier
                            .size(metrics.avatar)
                            .clip(CircleShape)
                            .background(palette.card)
                            .clickable(onClick = onOpenProfile),
                        contentAlignment = Alignment.Center,
                    ) {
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
                        val icon: DrawScope.() -> Unit = when (nav) {
                            PlatformNav.Shorts -> VzhukhCatIconDraw
                            PlatformNav.Subs -> RealisticBellDraw
                            else -> { { drawCircle(palette.sidebarLabel, radius = size.minDimension / 3f) } }
                        }
                        RailItem(label, nav == selected, metrics, { onNavigate(nav) }, icon)
                    }
                    RailItem(strings.qr, false, metrics, onShowMyQr) {
                        drawRect(palette.sidebarLabel, topLeft = center / 2f, size = size / 2f)
                    }
                    Box {
                        RailItem(strings.link, false, metrics, { linkMenuOpen.value = true }) {
                            drawCircle(palette.sidebarActive, radius = size.minDimension / 3f)
                        }
                        DropdownMenu(
                            expanded = linkMenuOpen.value,
                            onDismissRequest = { linkMenuOpen.value = false },
                        ) {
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
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                contentAlignment = Alignment.TopCenter,
            ) {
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
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Canvas(Modifier.size(metrics.iconBtn), onDraw = icon)
        Text(
            text = label,
            color = if (active) palette.sidebarActive else palette.sidebarLabel,
            fontSize = metrics.labelSp.sp,
            fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
    }
}
