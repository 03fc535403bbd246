/*
 * Shares this app's APK from the phone through a Compose dialog that starts or refreshes an
 * ApkShareServer for the given node identity and shows a QR code built from the returned share
 * info. If no share info can be obtained, the dialog switches to a waiting state, polls refresh
 * every 1.5 seconds and shows hotspot instructions with buttons to open hotspot settings or retry.
 * A separate share-sheet button offers Bluetooth or Nearby transfer and reports the outcome as a
 * hint. The server is stopped when the dialog leaves composition.
 */
package ru.elvinex.mobile.ui.chat

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import ru.elvinex.mobile.data.NodeIdentity
import ru.elvinex.mobile.mesh.ApkShareServer
import ru.elvinex.mobile.mesh.PeerQr
import ru.elvinex.mobile.ui.theme.absolutCard
import ru.elvinex.mobile.ui.theme.absolutMuted
import ru.elvinex.mobile.ui.theme.absolutTitle

@Composable
fun ShareApkDialog(identity: NodeIdentity, onDismiss: () -> Unit) {
  val context = LocalContext.current
  // Null until a refresh or start returns share info; while null, no QR is shown.
  var info by remember { mutableStateOf<ApkShareServer.ShareInfo?>(null) }
  var waitingHotspot by remember { mutableStateOf(false) }
  var shareHint by remember { mutableStateOf<String?>(null) }
  // Keyed on nodeId, so a different identity gets a fresh server instead of reusing one built for
  // the old node.
  val server = remember(identity.nodeId) { ApkShareServer(context, identity) }

  // Tries refresh first and falls back to start only when refresh throws or returns null. For
  // example, if refresh throws and start returns info, the QR is shown and waiting ends. If both
  // fail, info is cleared and waiting mode begins.
  fun tryStart() {
    val started = runCatching { server.refresh() }.getOrNull() ?: runCatching { server.start() }.getOrNull()
    if (started == null) {
      info = null
      waitingHotspot = true
    } else {
      info = started
      waitingHotspot = false
    }
  }

  // Runs the first attempt after the initial composition, which is why the plain spinner branch
  // shows briefly.
  DisposableEffect(identity.nodeId) {
    tryStart()
    onDispose { server.stop() }
  }

  // Poll until the hotspot is up and the server can be reached.
  LaunchedEffect(waitingHotspot, identity.nodeId) {
    // waitingHotspot is an effect key, so setting it to true relaunches this loop and setting it
    // to false cancels it.
    if (!waitingHotspot) return@LaunchedEffect
    while (waitingHotspot) {
      delay(1_500)
      // Polling only calls refresh, never start; a start attempt happens only through tryStart,
      // including the Check button.
      val started = runCatching { server.refresh() }.getOrNull()
      if (started != null) {
        info = started
        waitingHotspot = false
      }
    }
  }

  val qrPayload = info?.qrPayload
  // Rebuilt only when the payload changes; the 720 px bitmap is drawn scaled into a 220 dp image.
  val bitmap = remember(qrPayload) { qrPayload?.let { PeerQr.toBitmap(it, sizePx = 720) } }

  AlertDialog(
    onDismissRequest = onDismiss,
    title = { Text("Скачать Elvinex с телефона", color = absolutTitle) },
    text = {
      Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        Text(
          "APK скачивается с этого телефона. Не через компьютер и не через домашний Wi‑Fi.",
          fontSize = 13.sp,
          color = absolutMuted,
          textAlign = TextAlign.Center,
          modifier = Modifier.fillMaxWidth(),
        )
        when {
          // Requires both a bitmap and share info, so info is known to be non-null where its hint
          // is read below.
          bitmap != null && info != null -> {
            Image(
              bitmap = bitmap.asImageBitmap(),
              contentDescription = "QR скачивания APK с телефона",
              modifier = Modifier.size(220.dp),
            )
            Text(
              info!!.hint,
              color = absolutTitle,
              fontSize = 12.sp,
              fontWeight = FontWeight.SemiBold,
              textAlign = TextAlign.Center,
              modifier = Modifier.fillMaxWidth(),
            )
            Text(
              "На втором телефоне: подключитесь к точке доступа этого телефона → сканируйте QR.",
              color = absolutMuted,
              fontSize = 11.sp,
              textAlign = TextAlign.Center,
              modifier = Modifier.fillMaxWidth(),
            )
          }
          // Shown when neither refresh nor start produced info; the polling effect may leave this
          // state without any button press.
          waitingHotspot -> {
            Text(
              "1. Включите точку доступа (режим модема) на ЭТОМ телефоне.\n" +
                "2. На втором телефоне подключитесь к этой сети.\n" +
                "3. Нажмите «Проверить» или подождите — появится QR.",
              color = absolutTitle,
              fontSize = 13.sp,
              textAlign = TextAlign.Center,
              modifier = Modifier.fillMaxWidth(),
            )
            CircularProgressIndicator(Modifier.size(28.dp), color = absolutTitle)
          }
          else -> CircularProgressIndicator(color = absolutTitle)
        }
        // Set only by the share-sheet button; a blank string shows nothing.
        shareHint?.let {
          if (it.isNotBlank()) {
            Text(it, fontSize = 12.sp, color = absolutMuted, textAlign = TextAlign.Center)
          }
        }
        Column(
          modifier = Modifier.fillMaxWidth(),
          horizontalAlignment = Alignment.CenterHorizontally,
        ) {
          // Hotspot settings and the manual retry are offered only while waiting, since a running
          // share needs neither.
          if (waitingHotspot) {
            TextButton(onClick = { ApkShareServer.openHotspotSettings(context) }) {
              Text("Открыть точку доступа этого телефона")
            }
            TextButton(onClick = { tryStart() }) { Text("Проверить") }
          }
          // Works regardless of hotspot state; the Boolean returned by the share sheet chooses
          // which hint text appears.
          TextButton(
            onClick = {
              val opened = server.shareApkViaSheet(context)
              shareHint = if (opened) {
                "Bluetooth / Nearby — напрямую с телефона, без Wi‑Fi."
              } else {
                "Не удалось подготовить APK."
              }
            },
          ) { Text("Bluetooth / Nearby (без Wi‑Fi)") }
          // Closing here calls the same callback as tapping outside the dialog.
          TextButton(onClick = onDismiss) { Text("Закрыть") }
        }
      }
    },
    confirmButton = {},
    dismissButton = {},
    containerColor = absolutCard,
  )
}
