/*
 * Renders a profile editor screen and turns a picked photo into a compact JPEG data URL. The
 * screen keeps its own state holders for name, bio, avatar path, a pending avatar data URL, a busy
 * flag and a status message. When the screen is first composed for an email, it fetches the
 * profile on the IO dispatcher, copies the fields into that state and reports the fresh session
 * through onUserUpdated. The picker callback and the save button pass these same state holders to
 * helper functions, so their results show up in the preview, the inputs and the message line. The
 * busy flag locks every input while such work runs.
 */
package ru.elvinex.mobile.ui.profile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.io.use
import ru.elvinex.mobile.data.ApiClient
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.data.UserSession
import ru.elvinex.mobile.ui.theme.*

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(
  user: UserSession,
  api: ApiClient,
  onUserUpdated: (UserSession) -> Unit,
  onBack: () -> Unit,
  embeddedInShell: Boolean = false,
  modifier: Modifier = Modifier,
) {
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  // Keyed on user.email, so switching accounts resets the field, while a new session object for
  // the same email keeps the user's edits. A null or blank name falls back to the nickname: name
  // "" with nickname "ivan" shows "ivan".
  val name = remember(user.email) {
    mutableStateOf(if (user.name.isNullOrBlank()) user.nickname else user.name)
  }
  val bio = remember(user.email) { mutableStateOf(user.bio) }
  val avatarPath = remember(user.email) { mutableStateOf(user.avatar) }
  // Holds the data URL of a newly picked photo until it is saved; null means no new photo. Like
  // busy and message below, it is not keyed, so it survives a change of email.
  val pendingAvatarDataUrl = remember { mutableStateOf<String?>(null) }
  val busy = remember { mutableStateOf(false) }
  val message = remember { mutableStateOf<String?>(null) }
  // Chooses the error colour for the message shown near the end of the column.
  val messageError = remember { mutableStateOf(false) }

  // Runs once per email. An Err result is ignored, so the fields keep the values taken from the
  // passed session.
  LaunchedEffect(user.email) {
    when (val result = withContext(Dispatchers.IO) { profileFetch(api, user) }) {
      is ApiResult.Ok -> {
        name.value = if (result.data.name.isNullOrBlank()) result.data.nickname else result.data.name
        bio.value = result.data.bio
        avatarPath.value = result.data.avatar
        // Hands the fetched session upward. Because the state above is keyed by email, a returned
        // session with the same email does not wipe local edits.
        onUserUpdated(result.data)
      }
      is ApiResult.Err -> Unit
    }
  }

  // GetContent opens the system content picker. A null uri means the user cancelled and nothing
  // happens.
  val pickAvatar = rememberLauncherForActivityResult(
    ActivityResultContracts.GetContent(),
  ) { uri ->
    if (uri == null) return@rememberLauncherForActivityResult
    // Decoding runs inside the composition-bound scope, so leaving the screen cancels an
    // unfinished pick.
    scope.launch {
      pickAvatarData(context, uri, busy, message, messageError, pendingAvatarDataUrl)
    }
  }

  // A pending data URL wins over the server path. A null or blank path gives null, which makes the
  // avatar fall back to the initial letter.
  val previewUrl = pendingAvatarDataUrl.value
    ?: avatarPath.value?.takeIf { it.isNotBlank() }?.let { api.resolveMediaUrl(it) }

  // When embeddedInShell is true, no gradient is drawn here and the back arrow is hidden.
  Box(
    modifier
      .fillMaxSize()
      .then(
        if (embeddedInShell) {
          Modifier
        } else {
          Modifier.background(
            Brush.verticalGradient(listOf(absolutBgTop, absolutBgMid, absolutBgBottom)),
          )
        },
      ),
  ) {
    // The transparent container lets the Box gradient show behind the app bar and the content.
    Scaffold(
      containerColor = Color.Transparent,
      topBar = {
        TopAppBar(
          title = { Text("Профиль") },
          navigationIcon = {
            if (!embeddedInShell) {
              IconButton(onClick = onBack) {
                Icon(
                  Icons.AutoMirrored.Filled.ArrowBack,
                  contentDescription = "Назад",
                  tint = absolutTitle,
                )
              }
            }
          },
          colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Color.Transparent,
          ),
        )
      },
    ) { padding ->
      Column(
        modifier = Modifier
          .fillMaxSize()
          .padding(padding)
          .padding(horizontal = 20.dp)
          .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        Box(
          modifier = Modifier
            .size(96.dp)
            .clip(CircleShape)
            .background(absolutBgMid),
          contentAlignment = Alignment.Center,
        ) {
          if (!previewUrl.isNullOrBlank()) {
            AsyncImage(
              model = ImageRequest.Builder(context).data(previewUrl).crossfade(true).build(),
              contentDescription = "Аватар",
              modifier = Modifier.fillMaxSize(),
              contentScale = ContentScale.Crop,
            )
          } else {
            // Takes the first character of the name in upper case, so "anna" gives "A". An empty
            // name gives "", which ifBlank turns into "?".
            Text(
              text = name.value.orEmpty().take(1).uppercase().ifBlank { "?" },
              color = absolutTitle,
              fontSize = 34.sp,
              fontWeight = FontWeight.Bold,
            )
          }
        }
        Spacer(Modifier.height(10.dp))
        // openAvatarPicker is called during composition and returns the click callback. Disabling
        // the button while busy blocks a second pick during decoding or saving.
        TextButton(
          onClick = openAvatarPicker(pickAvatar),
          enabled = !busy.value,
        ) {
          Text("Сменить фото")
        }

        Column(
          modifier = Modifier
            .fillMaxWidth()
            .background(absolutCard, RoundedCornerShape(16.dp))
            .padding(16.dp),
          verticalArrangement = Arrangement.spacedBy(10.dp),
          horizontalAlignment = Alignment.Start,
        ) {
          // Shows the nickname, or the name when the nickname is blank. This reads from the
          // session, not from the editable name state.
          Text(
            "Ник: @${user.nickname.ifBlank { user.name }}",
            color = absolutMuted,
            fontSize = 13.sp,
          )
          Text(user.email, color = absolutMuted, fontSize = 13.sp)

          // nameChangeHandler returns the callback that writes edits into the name state.
          OutlinedTextField(
            value = name.value.orEmpty(),
            onValueChange = nameChangeHandler(name),
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
            singleLine = true,
            label = { Text("Имя") },
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
              focusedTextColor = absolutTitle,
              unfocusedTextColor = absolutTitle,
              focusedBorderColor = absolutTitle.copy(alpha = 0.4f),
              unfocusedBorderColor = absolutTitle.copy(alpha = 0.12f),
            ),
          )

          OutlinedTextField(
            value = bio.value.orEmpty(),
            onValueChange = bioChangeHandler(bio),
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
            singleLine = false,
            maxLines = 5,
            minLines = 3,
            label = { Text("О себе") },
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
              focusedTextColor = absolutTitle,
              unfocusedTextColor = absolutTitle,
              focusedBorderColor = absolutTitle.copy(alpha = 0.4f),
              unfocusedBorderColor = absolutTitle.copy(alpha = 0.12f),
            ),
          )

          Button(
            // A freshly picked photo is sent inline as a data URL. Otherwise the existing server
            // path is sent again.
            onClick = saveProfileClick(
              scope, onUserUpdated, busy, message, pendingAvatarDataUrl, avatarPath, api, user, name, bio,
              messageError,
            ),
            modifier = Modifier
              .fillMaxWidth()
              .height(48.dp),
            enabled = !busy.value && name.value.orEmpty().isNotBlank(),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = absolutTitle),
          ) {
            // Save is enabled only while not busy and with a non-blank name. While busy, a small
            // spinner replaces the label.
            if (busy.value) {
              CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
                color = Color.White,
              )
            } else {
              Text("Сохранить", fontWeight = FontWeight.Bold)
            }
          }
        }

        // Shown only for a non-blank message. It keeps whatever colour messageError selected.
        if (!message.value.isNullOrBlank()) {
          Spacer(Modifier.height(10.dp))
          Text(
            message.value.orEmpty(),
            color = if (messageError.value) Color(0xFFB24747) else absolutMuted,
            fontWeight = FontWeight.SemiBold,
          )
        }
        Spacer(Modifier.height(24.dp))
      }
    }
  }
}

// Decodes the picked image, scales it down to at most 1024 px per side and
// returns it as a JPEG data URL; any failure yields null.
internal fun uriToJpegDataUrl(context: Context, uri: Uri): String? {
  return try {
    // Either a null stream or a stream that BitmapFactory cannot decode returns null instead of
    // throwing.
    val input = context.contentResolver.openInputStream(uri) ?: return null
    val src = input.use { BitmapFactory.decodeStream(it) } ?: return null
    val maxDim = 1024
    // Scales by the smaller ratio so both sides fit within maxDim and the aspect ratio is kept.
    // For example, 4000x3000 gives ratio min(0.256, 0.341) = 0.256 and a 1024x768 result.
    val scaled = if (src.width <= maxDim && src.height <= maxDim) {
      src
    } else {
      val ratio = minOf(maxDim.toFloat() / src.width, maxDim.toFloat() / src.height)
      val w = (src.width * ratio).toInt().coerceAtLeast(1)
      // coerceAtLeast(1) keeps extreme shapes valid: 10000x5 gives ratio 0.1024, so the height is
      // 0.512, which truncates to 0 and is raised to 1.
      val h = (src.height * ratio).toInt().coerceAtLeast(1)
      Bitmap.createScaledBitmap(src, w, h, true).also {
        // The identity check stops the bitmap about to be returned from being recycled, in case
        // createScaledBitmap hands back its input.
        if (it !== src) src.recycle()
      }
    }
    val out = ByteArrayOutputStream()
    // The image is compressed as JPEG at quality 85 into memory. The encoded bytes are then
    // Base64-encoded with NO_WRAP, so the data URL has no line breaks.
    scaled.compress(Bitmap.CompressFormat.JPEG, 85, out)
    if (scaled !== src) scaled.recycle()
    "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
  } catch (e: Exception) {
    // Exceptions from the content resolver or from decoding also collapse to null, so callers
    // handle a single failure case.
    null
  }
}
