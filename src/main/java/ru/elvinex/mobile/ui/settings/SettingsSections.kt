/*
 * Composable pieces of the settings screen: the top bar title and back button, plus sections for
 * theme, layout mode, language, sounds, app update, sharing and permissions. The sections share
 * MutableState holders, the settings store, the user session and the api passed in by the caller.
 * Option groups are drawn with OptionColumn, and a button is marked selected when the current
 * state equals that option's id. Several pieces only build a separate composable object and invoke
 * it at once, so a new instance is made on each recomposition.
 */
package ru.elvinex.mobile.ui.settings

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import ru.elvinex.mobile.data.ApiClient
import ru.elvinex.mobile.data.AppSettingsStore
import ru.elvinex.mobile.data.AppSoundSettings
import ru.elvinex.mobile.data.UserSession
import ru.elvinex.mobile.ui.LayoutMode
import ru.elvinex.mobile.ui.i18n.UiStrings
import ru.elvinex.mobile.ui.theme.AbsolutPalette

@Composable
internal fun settingsTopBarTitle(strings: UiStrings, palette: AbsolutPalette) {
    // NativeSettingsTitle is built and called right away rather than kept between recompositions.
    NativeSettingsTitle(strings, palette)()
}

@Composable
internal fun settingsNavigationIcon(embeddedInShell: Boolean, onBack: () -> Unit, palette: AbsolutPalette) {
    // Same build-and-call pattern as the title; embeddedInShell and onBack go straight to
    // NativeSettingsBackButton.
    NativeSettingsBackButton(embeddedInShell, onBack, palette)()
}

@Composable
private fun OptionColumn(content: @Composable () -> Unit) {
    // Full width with centred children and 10 dp gaps; the theme, layout and tone groups below are
    // all laid out this way.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) { content() }
}

@Composable
internal fun SettingsThemeSection(
    strings: UiStrings,
    theme: MutableState<String>,
    scope: CoroutineScope,
    onUserUpdated: (UserSession) -> Unit,
    api: ApiClient,
    user: UserSession,
    store: AppSettingsStore,
    hint: MutableState<String?>,
) {
    OptionColumn {
        // A button is selected only when theme.value equals its id exactly, so a theme value
        // outside these four ids leaves none selected. Each button gets its own ThemeOptionClick
        // built with that id.
        listOf(
            "light" to strings.themeLight,
            "sunset" to strings.themeSunset,
            "dawn" to strings.themeDawn,
            "night" to strings.themeNight,
        ).forEach { (id, label) ->
            ThemeOptionButton(
                label,
                theme.value == id,
                onClick = ThemeOptionClick(id, scope, theme, onUserUpdated, strings, api, user, store, hint),
            )
        }
    }
}

@Composable
internal fun SettingsTabletSection(
    strings: UiStrings,
    palette: AbsolutPalette,
    layoutMode: LayoutMode,
    store: AppSettingsStore,
    user: UserSession,
    onLayoutModeChanged: () -> Unit,
    hint: MutableState<String?>,
    onLayoutModeChange: (LayoutMode) -> Unit,
) {
    Text(strings.screenTabletHint, color = palette.muted, fontSize = 13.sp)
    OptionColumn {
        // Each option pairs the LayoutMode enum with the string that is saved for it, so the store
        // keeps "auto", "phone" or "tablet" while the caller receives the enum.
        listOf(
            Triple(LayoutMode.Auto, "auto", strings.layoutAuto),
            Triple(LayoutMode.Phone, "phone", strings.layoutPhone),
            Triple(LayoutMode.Tablet, "tablet", strings.layoutTablet),
        ).forEach { (mode, value, label) ->
            ThemeOptionButton(label, layoutMode == mode) {
                // Click order: save the string for this email, hand the enum to
                // onLayoutModeChange, set the hint from the option's label, then call the
                // argument-free onLayoutModeChanged.
                store.setLayoutMode(user.email, value)
                onLayoutModeChange(mode)
                hint.value = strings.screenMode(label)
                onLayoutModeChanged()
            }
        }
    }
}

@Composable
internal fun SettingsLanguageSection(
    strings: UiStrings,
    uiLang: MutableState<String>,
    store: AppSettingsStore,
    user: UserSession,
    onLangChanged: () -> Unit,
    scope: CoroutineScope,
    theme: MutableState<String>,
    api: ApiClient,
    hint: MutableState<String?>,
) {
    // Rendering and clicks are left entirely to LanguageOptionsContent, built and invoked at once.
    LanguageOptionsContent(uiLang, store, user, onLangChanged, scope, theme, api, hint)()
}

@Composable
internal fun SettingsSoundsSection(
    strings: UiStrings,
    palette: AbsolutPalette,
    sound: MutableState<AppSoundSettings>,
    store: AppSettingsStore,
    user: UserSession,
    scope: CoroutineScope,
    theme: MutableState<String>,
    api: ApiClient,
    context: Context,
) {
    // One list serves both the message-tone and call-tone groups, so both offer the same three
    // ids: classic, soft and pulse.
    val tones = listOf("classic" to strings.toneClassic, "soft" to strings.toneSoft, "pulse" to strings.tonePulse)
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) makes the text column take all width the switch does not use, pushing the
        // switch to the end of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(strings.silent, color = palette.settingsText, fontSize = 15.sp)
            Text(strings.silentHint, color = palette.muted, fontSize = 12.sp)
        }
        // The switch shows sound.value.silent, and SoundSwitchHandler receives the same sound
        // state together with the store and api.
        Switch(
            checked = sound.value.silent,
            onCheckedChange = SoundSwitchHandler(store, user, sound, scope, theme, api),
        )
    }
    Text(strings.messageTone, color = palette.settingsText, fontSize = 15.sp)
    OptionColumn {
        // A button is selected when sound.value.messageTone equals its id, and the click goes to
        // MessageToneHandler with that id.
        tones.forEach { (tone, label) ->
            ThemeOptionButton(
                label,
                sound.value.messageTone == tone,
                onClick = MessageToneHandler(tone, store, user, sound, scope, theme, api),
            )
        }
    }
    Text(strings.callTone, color = palette.settingsText, fontSize = 15.sp)
    OptionColumn {
        // Same as the message-tone group but compared against callTone; CallToneHandler also gets
        // the context.
        tones.forEach { (tone, label) ->
            ThemeOptionButton(
                label,
                sound.value.callTone == tone,
                onClick = CallToneHandler(tone, store, user, context, sound, scope, theme, api),
            )
        }
    }
}

@Composable
internal fun SettingsAppUpdateSection(
    strings: UiStrings,
    palette: AbsolutPalette,
    updateBusy: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context,
    updateHint: MutableState<String?>,
    api: ApiClient,
    updateHintError: MutableState<Boolean>,
) {
    // The whole update section is handled by UpdateSection, which gets the busy, hint and
    // error-flag states.
    UpdateSection(strings, palette, updateBusy, scope, context, updateHint, api, updateHintError)()
}

@Composable
private fun SettingsButton(label: String, palette: AbsolutPalette, onClick: () -> Unit) {
    // Full-width button with 12 dp rounded corners, filled with the palette's title colour; the
    // permissions section uses it three times.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = palette.title),
    ) { Text(label) }
}

@Composable
internal fun SettingsShareSection(
    strings: UiStrings,
    palette: AbsolutPalette,
    onShowShareApk: () -> Unit,
) {
    Text(strings.shareAppHint, color = palette.muted, fontSize = 13.sp)
    // Looks the same as SettingsButton, but its content comes from ShareButtonLabel instead of a
    // plain text label.
    Button(
        onClick = onShowShareApk,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = palette.title),
    ) {
        // The ShareButtonLabel is built inside the button's row content and invoked there.
        with(ShareButtonLabel(strings)) { invoke() }
    }
}

@Composable
internal fun SettingsPermissionsSection(
    strings: UiStrings,
    palette: AbsolutPalette,
    micOk: Boolean,
    camOk: Boolean,
    permLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    context: Context,
) {
    // The status text is produced from both grant flags, which the caller computes.
    Text(strings.micCamStatus(micOk, camOk), color = palette.muted, fontSize = 13.sp)
    SettingsButton(strings.requestMicCam, palette) {
        // One launch asks for microphone and camera together; the result map goes to whatever
        // callback the caller registered with permLauncher.
        permLauncher.launch(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA))
    }
    SettingsButton(strings.systemAppSettings, palette) {
        // Opens this app's page in the system settings, with the "package:" URI naming the app;
        // FLAG_ACTIVITY_NEW_TASK allows the start from a context that is not an Activity.
        context.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
    // Opening the incoming-call popup settings is delegated to openIncomingCallPopupSettings with
    // the same context.
    SettingsButton(strings.callPopup, palette) { openIncomingCallPopupSettings(context) }
}
