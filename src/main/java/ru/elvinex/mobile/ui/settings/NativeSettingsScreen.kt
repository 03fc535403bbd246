/*
 * Builds the settings screen as a scrolling column of titled cards, each wrapping one section
 * composable. Per-account values (theme, language, sound, layout mode) are remembered with
 * `user.email` as the key, so they are rebuilt when the signed-in account changes. A
 * `LaunchedEffect` then rechecks permissions, fetches server settings on the IO dispatcher, merges
 * them into `AppSettingsStore` and copies the results back into those values. Sections receive
 * `MutableState` holders rather than plain values, so their writes land in the same state the
 * screen reads, and several of them share one hint line drawn below the cards.
 */
package ru.elvinex.mobile.ui.settings

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.elvinex.mobile.data.ApiClient
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.data.AppSettingsStore
import ru.elvinex.mobile.data.NodeIdentityStore
import ru.elvinex.mobile.data.UserSession
import ru.elvinex.mobile.ui.parseLayoutMode
import ru.elvinex.mobile.ui.chat.ShareApkDialog
import ru.elvinex.mobile.ui.i18n.uiStrings
import ru.elvinex.mobile.ui.theme.absolutPalette

/**
 * When `embeddedInShell` is true, no background brush is drawn and the flag is also handed to the
 * navigation icon. `onLangChanged` fires after each successful server load as well as from the
 * language section.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NativeSettingsScreen(
    user: UserSession,
    api: ApiClient,
    onUserUpdated: (UserSession) -> Unit,
    onBack: () -> Unit,
    onLayoutModeChanged: () -> Unit = {},
    onLangChanged: () -> Unit = {},
    embeddedInShell: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val store = remember { AppSettingsStore(context) }
    // The node identity is remembered without a key, so it is computed once for this composition
    // and not again if `user` changes. When the nickname is blank, the account name is used
    // instead: a nickname of "" with a name of "A" asks the store for "A".
    val nodeIdentity = remember { NodeIdentityStore(context).getOrCreate(user.nickname.ifBlank { user.name }) }
    val palette = absolutPalette()
    val strings = uiStrings()
    // The holder is kept next to the `by` delegate because the theme, language and sounds sections
    // need the `MutableState` itself to write back into it.
    val themeState = remember(user.email) { mutableStateOf(AppSettingsStore.normalizeTheme(user.theme)) }
    var theme by themeState
    val uiLangState = remember(user.email) { mutableStateOf(store.uiLang(user.email)) }
    var uiLang by uiLangState
    val soundState = remember(user.email) { mutableStateOf(store.sound(user.email)) }
    var sound by soundState
    // The store keeps the layout mode as a string, which is parsed here. The tablet section gets
    // the plain value plus a setter callback instead of a holder.
    var layoutMode by remember(user.email) { mutableStateOf(parseLayoutMode(store.layoutMode(user.email))) }
    // The hint, update and share-dialog state are remembered without a key, so they survive an
    // account change.
    val hint = remember { mutableStateOf<String?>(null) }
    val updateBusy = remember { mutableStateOf(false) }
    val updateHint = remember { mutableStateOf<String?>(null) }
    val updateHintError = remember { mutableStateOf(false) }
    // Both flags stay false until `refreshPerms` first runs inside the `LaunchedEffect`.
    var micOk by remember { mutableStateOf(false) }
    var camOk by remember { mutableStateOf(false) }
    var showShareApk by remember { mutableStateOf(false) }

    // Reads the live grant state rather than trusting a launcher result, so grants made outside
    // this screen are picked up too.
    fun refreshPerms() {
        micOk = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        camOk = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
    }

    // The result map is ignored. Any answer, including a denial, triggers a fresh query of both
    // permissions.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { refreshPerms() }

    // Posts a settings snapshot on the IO dispatcher and does not wait for it or look at the
    // result. The default `nextTheme` is read from `theme` at call time.
    fun syncLog(reason: String, nextTheme: String = theme) {
        scope.launch(Dispatchers.IO) {
            api.postSettingsLog(
                user.email,
                reason,
                store.snapshotJson(user.email, nextTheme, user.nickname),
            )
        }
    }

    // Restarts whenever the email changes and is cancelled if the screen leaves composition.
    LaunchedEffect(user.email) {
        refreshPerms()
        val result = withContext(Dispatchers.IO) { NativeSettingsCurrentLoader(api, user)() }
        // On any non-Ok result, the language, sound and theme values remain as they were, but the
        // layout mode is still reread below.
        if (result is ApiResult.Ok) {
            val settings = result.data?.optJSONObject("settings")
            // The merge must come before the reads that follow, so that `uiLang` and `sound`
            // reflect the server values now held in the store.
            store.applyFromServer(user.email, settings)
            uiLang = store.uiLang(user.email)
            sound = store.sound(user.email)
            // A missing key or a null settings object yields "", which leaves the current theme in
            // place. Only a non-blank server value replaces it, and only after normalizing.
            val serverTheme = settings?.optString("theme").orEmpty()
            if (serverTheme.isNotBlank()) theme = AppSettingsStore.normalizeTheme(serverTheme)
            onLangChanged()
        }
        // Runs for both outcomes, so the layout mode always matches what the store holds after the
        // load attempt.
        layoutMode = parseLayoutMode(store.layoutMode(user.email))
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .then(if (!embeddedInShell) Modifier.background(palette.contentBrush) else Modifier),
        contentAlignment = Alignment.TopStart,
    ) {
        // The Scaffold and top bar are transparent so the Box background, when drawn, shows
        // through. The Scaffold's inner padding is applied before the horizontal padding and
        // scrolling.
        Scaffold(
            containerColor = Color.Transparent,
            topBar = {
                TopAppBar(
                    title = { settingsTopBarTitle(strings = strings, palette = palette) },
                    navigationIcon = { settingsNavigationIcon(embeddedInShell, onBack, palette) },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
                )
            },
        ) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .padding(horizontal = 16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This section can replace the theme holder's value and post a message into the shared
            // hint.
            SettingsCard(strings.theme) {
                SettingsThemeSection(
                    strings = strings,
                    theme = themeState,
                    scope = scope,
                    onUserUpdated = onUserUpdated,
                    api = api,
                    user = user,
                    store = store,
                    hint = hint,
                )
            }

            // The callback updates the local `layoutMode`, so the card redraws at once.
            // `onLayoutModeChanged` is passed down for the section to notify the caller.
            SettingsCard(strings.screenTablet) {
                SettingsTabletSection(
                    strings = strings,
                    palette = palette,
                    layoutMode = layoutMode,
                    store = store,
                    user = user,
                    onLayoutModeChanged = onLayoutModeChanged,
                    hint = hint,
                    onLayoutModeChange = { m -> layoutMode = m },
                )
            }

            // The language section gets `themeState` along with the language holder.
            SettingsCard(strings.uiLang) {
                SettingsLanguageSection(
                    strings = strings,
                    uiLang = uiLangState,
                    store = store,
                    user = user,
                    onLangChanged = onLangChanged,
                    scope = scope,
                    theme = themeState,
                    api = api,
                    hint = hint,
                )
            }

            // Unlike the theme, tablet and language sections, the sounds section gets no access to
            // the shared hint.
            SettingsCard(strings.sounds) {
                SettingsSoundsSection(
                    strings = strings,
                    palette = palette,
                    sound = soundState,
                    store = store,
                    user = user,
                    scope = scope,
                    theme = themeState,
                    api = api,
                    context = context,
                )
            }

            // Update progress and messages use their own holders, separate from the shared hint.
            // `updateHintError` accompanies `updateHint` so the section can style that message.
            SettingsCard(strings.appUpdate) {
                SettingsAppUpdateSection(
                    strings = strings,
                    palette = palette,
                    updateBusy = updateBusy,
                    scope = scope,
                    context = context,
                    updateHint = updateHint,
                    api = api,
                    updateHintError = updateHintError,
                )
            }

            // This section only raises the flag; the dialog itself is shown at the end of the
            // screen.
            SettingsCard(strings.shareApp) {
                SettingsShareSection(
                    strings = strings,
                    palette = palette,
                    onShowShareApk = { showShareApk = true },
                )
            }

            // Receives plain booleans, so the section redraws only when `refreshPerms` changes
            // them after the effect or a launcher result.
            SettingsCard(strings.permissions) {
                SettingsPermissionsSection(
                    strings = strings,
                    palette = palette,
                    micOk = micOk,
                    camOk = camOk,
                    permLauncher = permLauncher,
                    context = context,
                )
            }

            // The shared hint is drawn only when it is non-null and non-blank, and whichever
            // section wrote it last decides the text.
            hint.value?.takeIf { it.isNotBlank() }?.let { line ->
                Text(text = line, color = palette.muted, fontSize = 13.sp)
            }

            Spacer(Modifier.height(20.dp))
        }
        }
    }

    // Uses the identity remembered at the top of the screen. Dismissing clears the flag, which
    // removes the dialog.
    if (showShareApk) {
        ShareApkDialog(identity = nodeIdentity, onDismiss = { showShareApk = false })
    }
}

/**
 * Wraps a section in a rounded 16dp card with a 1dp border, a bold title and 8dp spacing between
 * children.
 */
@Composable
private fun SettingsCard(
    title: String,
    content: @Composable () -> Unit,
) {
    val p = absolutPalette()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(p.card, RoundedCornerShape(16.dp))
            .border(1.dp, p.settingsBorder, RoundedCornerShape(16.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(title, color = p.title, fontWeight = FontWeight.Bold)
        content()
    }
}

// Tries the full-screen intent permission page first, then the incoming-call channel settings,
// then the app's notification settings.
fun openIncomingCallPopupSettings(context: Context) {
    // Every target is launched with `FLAG_ACTIVITY_NEW_TASK`, which is required when the context
    // passed in is not an Activity.
    val packageName = context.packageName
    try {
        // The full-screen intent settings action exists only from API 34. Below that this step is
        // skipped, and if starting it throws, control falls through to the channel page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val intent = Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT).apply {
                data = Uri.parse("package:$packageName")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            return
        }
    } catch (_: Exception) {
    }
    try {
        val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).apply {
            putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            // Opens the page for one channel, addressed by this fixed id. If that launch throws,
            // the app-wide notification page is tried next.
            putExtra(Settings.EXTRA_CHANNEL_ID, "elvinex_incoming_call_v2")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    } catch (_: Exception) {
        try {
            val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // If this last attempt also throws, the error is swallowed, nothing opens and the user
            // gets no feedback.
            context.startActivity(intent)
        } catch (_: Exception) {
        }
    }
}

/**
 * Caps the width at 340dp and otherwise fills the available width. When selected, a 2dp colored
 * border is drawn and a second translucent 2dp border is laid over it. When disabled, clicks are
 * turned off and the label is drawn in the muted color at 45% alpha.
 */
@Composable
fun ThemeOptionButton(
    label: String,
    selected: Boolean,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val palette = absolutPalette()
    val shape = RoundedCornerShape(12.dp)
    Box(
        modifier = Modifier
            .widthIn(max = 340.dp)
            .fillMaxWidth()
            .clip(shape)
            .background(
                Brush.linearGradient(
                    listOf(palette.settingsBg, palette.chipBg),
                ),
                shape,
            )
            .border(
                if (selected) 2.dp else 1.dp,
                if (selected) Color(0xF2509DEC) else palette.settingsBorder,
                shape,
            )
            .then(
                if (selected) Modifier.border(2.dp, Color(0x3866B7FF), shape) else Modifier,
            )
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (enabled) palette.settingsText else palette.muted.copy(alpha = 0.45f),
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }
}
