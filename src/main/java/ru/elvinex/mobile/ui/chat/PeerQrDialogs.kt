/*
 * Builds the QR invite screens for adding a peer. The first is a dialog that draws the user's
 * invite as a QR image, with their handle, their node id and actions to share, scan or close. The
 * second is a scanner launcher, and the third is the options it uses. The dialog never scans on
 * its own: it only calls onScanRequest. The caller then launches the rememberPeerQrScanLauncher
 * launcher with peerScanOptions() and gets the decoded PeerQrPayload, or null, in onResult.
 */
package ru.elvinex.mobile.ui.chat

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import ru.elvinex.mobile.data.UserSession
import ru.elvinex.mobile.mesh.PeerQr
import ru.elvinex.mobile.mesh.PeerQrPayload
import ru.elvinex.mobile.ui.theme.absolutCard
import ru.elvinex.mobile.ui.theme.absolutMuted
import ru.elvinex.mobile.ui.theme.absolutTitle

/** Диалог «моё QR-приглашение»: QR, ник, node id и кнопки «поделиться», «сканировать», «закрыть». */
@Composable
fun MyPeerQrDialog(
    user: UserSession,
    nodeId: String,
    onDismiss: () -> Unit,
    onScanRequest: () -> Unit,
) {
    val context = LocalContext.current
    // The invite is encoded again only when email, nickname, publicSlug or nodeId changes. A
    // change to any other user field keeps the cached payload.
    val payload = remember(user.email, user.nickname, user.publicSlug, nodeId) {
        PeerQr.encode(user, nodeId)
    }
    // The 720 px bitmap is cached per payload, so recomposition does not regenerate it. It is
    // drawn scaled into a 220 dp box.
    val bitmap = remember(payload) { PeerQr.toBitmap(payload, sizePx = 720) }

    AlertDialog(
        onDismissRequest = onDismiss,
        icon = null,
        title = { Text("Мой QR-код") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = "QR",
                    modifier = Modifier.size(220.dp),
                )
                // Без ника показываем имя пользователя.
                val handle = user.nickname.removePrefix("@").ifBlank { user.name }
                // One leading "@" is stripped before it is added back. So a stored "@anna" shows
                // as "@anna", not "@@anna".
                Text(
                    text = "@$handle",
                    modifier = Modifier.fillMaxWidth(),
                    fontWeight = FontWeight.SemiBold,
                    color = absolutTitle,
                    textAlign = TextAlign.Center,
                )
                Text(
                    text = nodeId,
                    modifier = Modifier.fillMaxWidth(),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    color = absolutMuted,
                    textAlign = TextAlign.Center,
                )
                // The actions sit in this column, and the dialog's confirm and dismiss slots are
                // left empty.
                Column(
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Sharing uses the context captured when this dialog was composed.
                    TextButton(onClick = { PeerQr.shareInvite(context, user, nodeId) }) { Text("Поделиться ссылкой") }
                    TextButton(onClick = onScanRequest) { Text("Сканировать QR") }
                    TextButton(onClick = onDismiss) { Text("Закрыть") }
                }
            }
        },
        confirmButton = {},
        dismissButton = {},
        containerColor = absolutCard,
    )
}

/** Запуск ZXing-сканера; пустой или отменённый скан отдаёт null. */
@Composable
fun rememberPeerQrScanLauncher(
    onResult: (PeerQrPayload?) -> Unit,
): ManagedActivityResultLauncher<ScanOptions, ScanIntentResult> = rememberLauncherForActivityResult(ScanContract()) { result ->
    val payload = result.contents
        ?.takeIf { it.isNotBlank() }
        ?.let(PeerQr::decode)
    // A cancelled scan (null contents) or a blank one reaches onResult as null without calling
    // PeerQr.decode.
    onResult(payload)
}

/**
 * Each call returns a new ScanOptions object. It accepts only QR codes, turns off the beep and
 * locks the orientation.
 */
fun peerScanOptions(): ScanOptions =
    ScanOptions()
        .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
        .setPrompt("Наведите на QR контакта ABSOLUT")
        .setBeepEnabled(false)
        .setOrientationLocked(true)
