/*
 * Renders the call overlay as a full-screen Compose dialog whose layout is chosen from the call's
 * phase and video flag. An audio-style card shows the header, recording controls and actions. An
 * active video call instead gets a live video surface with thin chrome on top: name, status and
 * the hang-up button. The composables hold no call state; they redraw from each NativeCallUi and
 * report user actions only through the callbacks. Video renderers reach the caller through
 * onBindRenderers, and (null, null) is passed back when the call id changes or the video layout
 * leaves composition, so each binding is paired with a release.
 */
package ru.elvinex.mobile.ui.chat

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.webrtc.SurfaceViewRenderer

/**
 * Полноэкранный/центрированный overlay звонка и видеозвонка.
 */
@Composable
fun NativeCallFullscreenDialog(
    call: NativeCallUi,
    onAccept: () -> Unit,
    onHangup: () -> Unit,
    onRecordToggle: () -> Unit = {},
    onRecordApprove: () -> Unit = {},
    onBindRenderers: (local: SurfaceViewRenderer?, remote: SurfaceViewRenderer?) -> Unit = { _, _ -> },
) {
    // The video layout is used only once a video call is Active, so a ringing video call still
    // gets the audio card with its accept and decline buttons.
    val fullscreenVideo = call.video && call.phase == NativeCallPhase.Active
    // smallestScreenWidthDp does not change with rotation, so this classifies the device, not the
    // orientation; for example, a phone at 411dp stays a non-tablet in landscape.
    val isTablet = LocalConfiguration.current.smallestScreenWidthDp >= 600
    // Back press and outside taps cannot dismiss the dialog and onDismissRequest does nothing, so
    // the overlay leaves only when the caller stops composing it.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // Back press ends the call rather than hiding the overlay.
        BackHandler(enabled = true) { onHangup() }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(if (fullscreenVideo) Color(0xFF050C1A) else Color(0x99000000)),
            contentAlignment = Alignment.Center,
        ) {
            if (fullscreenVideo) {
                // Keying by callId throws away the AndroidView when a different call arrives, so
                // its factory runs again and binds new surfaces instead of reusing the previous
                // call's views.
                key(call.callId) {
                    VideoCallSurface(
                        isTablet = isTablet,
                        onBindRenderers = onBindRenderers,
                    )
                }
                // Отвязываем рендеры при смене звонка или закрытии
                DisposableEffect(call.callId) {
                    // Runs when callId changes, before the effect for the new id starts, and also
                    // when the video layout or dialog leaves composition; the caller must treat
                    // (null, null) as a release of the renderers it was given.
                    onDispose { onBindRenderers(null, null) }
                }
            }
            // Drawn after the surface in the same Box, so the chrome sits on top of the video.
            if (fullscreenVideo) {
                VideoCallChrome(call, onHangup)
            } else {
                // Also covers video calls that are not Active yet, such as ringing or connecting
                // ones.
                AudioCallCard(call, onAccept, onHangup, onRecordToggle, onRecordApprove)
            }
        }
    }
}

/**
 * Modifier order matters: the outer padding and system-bar insets are applied before clip and
 * background, so they lie outside the card, and the last padding is the inner spacing of the
 * rounded card, which is capped at 400dp wide.
 */
@Composable
private fun AudioCallCard(
    ui: NativeCallUi,
    onAccept: () -> Unit,
    onHangup: () -> Unit,
    onRecordToggle: () -> Unit,
    onRecordApprove: () -> Unit,
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier
            .fillMaxWidth()
            .widthIn(max = 400.dp)
            .padding(horizontal = 20.dp)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(bottom = 56.dp)
            .clip(RoundedCornerShape(28.dp))
            .background(Color(0xEE0B1628))
            .padding(horizontal = 22.dp, vertical = 28.dp),
    ) {
        CallHeader(ui)
        Spacer(Modifier.height(8.dp))
        RecordBlock(ui, onRecordToggle, onRecordApprove)
        Spacer(Modifier.height(12.dp))
        CallActions(ui, onAccept, onHangup)
    }
}

@Composable
private fun VideoCallChrome(ui: NativeCallUi, onHangup: () -> Unit) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.SpaceBetween,
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 20.dp)
            .padding(top = 16.dp, bottom = 56.dp),
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Falls back to the email when the name is blank; the translucent pill keeps the text
            // readable over bright video.
            Text(
                text = ui.peerName.ifBlank { ui.peerEmail },
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0x66000000))
                    .padding(horizontal = 14.dp, vertical = 6.dp),
            )
            Text(
                text = ui.status,
                color = Color(0xFFD7E4F7),
                fontSize = 14.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0x66000000))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
            )
        }
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            CallActions(ui, onAccept = {}, onHangup = onHangup)
        }
    }
}

@Composable
private fun CallHeader(ui: NativeCallUi) {
    // The direction is shown only before the call is Active. For example, an active video call
    // gives "Видеозвонок", and a non-active incoming audio call gives "Входящий звонок".
    val kind = if (ui.phase == NativeCallPhase.Active) {
        if (ui.video) "Видеозвонок" else "Звонок"
    } else {
        when {
            ui.video && ui.incoming -> "Входящий видеозвонок"
            ui.video && !ui.incoming -> "Исходящий видеозвонок"
            ui.incoming -> "Входящий звонок"
            else -> "Исходящий звонок"
        }
    }
    Box(
        modifier = Modifier
            .size(96.dp)
            .clip(CircleShape)
            .background(Color(0xFF1C3557)),
        contentAlignment = Alignment.Center,
    ) {
        // Only peerName is used here: "@alex" gives "A", while an empty name or a bare "@" gives
        // "" and the "?" fallback, even when an email is present.
        val initial = ui.peerName.removePrefix("@").take(1).uppercase()
        Text(
            text = initial.ifBlank { "?" },
            color = Color.White,
            fontSize = 36.sp,
            fontWeight = FontWeight.Bold,
        )
    }
    Text(
        text = kind,
        color = Color(0xFF9BB0CC),
        fontSize = 13.sp,
    )
    Text(
        text = ui.peerName.ifBlank { ui.peerEmail },
        color = Color.White,
        fontSize = 24.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
    )
    Text(
        text = ui.status,
        color = Color(0xFF9BB0CC),
        fontSize = 15.sp,
        textAlign = TextAlign.Center,
    )
}

@Composable
private fun RecordBlock(
    ui: NativeCallUi,
    onRecordToggle: () -> Unit,
    onRecordApprove: () -> Unit,
) {
    // Recording controls exist only for Active audio calls; otherwise this returns early, but the
    // Spacers around it in AudioCallCard still take space.
    if (ui.video || ui.phase != NativeCallPhase.Active) return
    // ConsentNeeded asks the local user to approve the peer's request through onRecordApprove.
    // WaitingPeer is text only. Recording and Idle both call onRecordToggle and differ only in
    // their label. Any other value renders nothing.
    when (ui.recordUi) {
        NativeCallRecordUi.ConsentNeeded -> {
            Text(
                text = "Собеседник хочет записать разговор. Согласие нужно для продолжения с микрофоном.",
                color = Color(0xFFFFC978),
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
            Button(
                onClick = onRecordApprove,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1DB954)),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Дать согласие", fontWeight = FontWeight.SemiBold) }
        }
        NativeCallRecordUi.WaitingPeer -> Text(
            text = "Ожидание согласия на запись…",
            color = Color(0xFF9BB0CC),
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
        NativeCallRecordUi.Recording -> TextButton(onClick = onRecordToggle) {
            Text("Остановить запись", color = Color.White)
        }
        NativeCallRecordUi.Idle -> TextButton(onClick = onRecordToggle) {
            Text("Начать запись разговора", color = Color.White)
        }
        else -> Unit
    }
}

@Composable
private fun CallActions(
    ui: NativeCallUi,
    onAccept: () -> Unit,
    onHangup: () -> Unit,
) {
    // Two buttons appear only for an incoming call that is still Ringing. Outgoing ringing and
    // every later phase show a single end button, so decline and end go through the same onHangup
    // callback.
    if (ui.incoming && ui.phase == NativeCallPhase.Ringing) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.Top,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Button(
                onClick = onHangup,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE0123A)),
                modifier = Modifier.size(width = 132.dp, height = 52.dp),
            ) { Text("Отклонить", maxLines = 1, overflow = TextOverflow.Ellipsis) }
            Button(
                onClick = onAccept,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1DB954)),
                modifier = Modifier.size(width = 132.dp, height = 52.dp),
            ) { Text("Принять", maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
    } else {
        Button(
            onClick = onHangup,
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE0123A)),
            modifier = Modifier.size(width = 180.dp, height = 52.dp),
        ) { Text("Завершить", maxLines = 1, overflow = TextOverflow.Ellipsis) }
    }
}

@Composable
private fun VideoCallSurface(
    isTablet: Boolean,
    onBindRenderers: (local: SurfaceViewRenderer?, remote: SurfaceViewRenderer?) -> Unit,
) {
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        val rawW = maxWidth
        // For example, a tablet with maxWidth 1000dp gets a 720dp cap, and the height is limited
        // to 78% below.
        val displayW = if (isTablet) rawW * 0.72f else rawW
        // factory runs only when the AndroidView creates its view, once per call because of the
        // callId key. It binds both renderers immediately (remote full size, local as a draggable
        // preview) and keeps them in the view's tag, from which update binds them again on later
        // recompositions.
        val factory = remember(onBindRenderers) { VideoCallSurfaceFactory(onBindRenderers) }
        // Both objects are kept for as long as the same onBindRenderers instance is passed, so
        // recompositions reuse them; a new lambda instance creates fresh ones.
        val update = remember(onBindRenderers) { VideoCallSurfaceBinder(onBindRenderers) }
        // widthIn comes before fillMaxWidth, so the view fills the available width only up to
        // displayW.
        AndroidView(
            factory = factory,
            modifier = Modifier
                .widthIn(max = displayW)
                .fillMaxHeight(if (isTablet) 0.78f else 1f)
                .fillMaxWidth(),
            update = update,
        )
    }
}
