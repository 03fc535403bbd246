/*
 * Renders the app version line, a full-width update-check button and an optional hint under it. A
 * click launches a coroutine in the caller's scope and asks the server about updates off the main
 * thread. The result leads to starting a download, a latest-version hint or the error message. All
 * state lives in the MutableState holders passed in, so the caller owns it and each write triggers
 * recomposition.
 */
package ru.elvinex.mobile.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.elvinex.mobile.ApkUpdateInstaller
import ru.elvinex.mobile.BuildConfig
import ru.elvinex.mobile.data.ApiClient
import ru.elvinex.mobile.data.ApiResult
import ru.elvinex.mobile.ui.i18n.UiStrings
import ru.elvinex.mobile.ui.theme.AbsolutPalette

internal class UpdateSection(
    private val strings: UiStrings,
    private val palette: AbsolutPalette,
    private val updateBusy: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val updateHint: MutableState<String?>,
    private val api: ApiClient,
    private val updateHintError: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = strings.appVersion(BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE),
            color = palette.muted,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(8.dp))
        Button(
            onClick = {
                scope.launch {
                    // Busy is set first, so the button disables and its label switches; clearing
                    // the old hint hides any stale message during the check.
                    updateBusy.value = true; updateHint.value = null
                    // Only the network call runs on Dispatchers.IO; the coroutine then resumes in
                    // the scope's context for the state writes.
                    val r = withContext(Dispatchers.IO) { api.checkAndroidUpdate(BuildConfig.VERSION_CODE) }
                    // Busy is cleared before branching, so it resets for both Ok and Err results.
                    updateBusy.value = false
                    when (r) {
                        is ApiResult.Ok -> {
                            val u = r.data
                            if (u.needsUpdate) {
                                // A non-blank apkUrl is used as-is; otherwise apkPath goes through
                                // resolveMediaUrl. For example, apkUrl "" with apkPath "x.apk"
                                // uses the resolved path.
                                val url = when {
                                    u.apkUrl.isNotBlank() -> u.apkUrl
                                    else -> api.resolveMediaUrl(u.apkPath)
                                }
                                // If the URL is still blank, the user sees the latest-version hint
                                // rather than an error, the same as when no update is needed.
                                if (url.isNotBlank()) { ApkUpdateInstaller.downloadAndInstall(context, url); updateHint.value = strings.updateDownloading; updateHintError.value = false }
                                else { updateHint.value = strings.updateLatest; updateHintError.value = false }
                            } else { updateHint.value = strings.updateLatest; updateHintError.value = false }
                        }
                        is ApiResult.Err -> { updateHint.value = r.message; updateHintError.value = true }
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !updateBusy.value,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = palette.title),
        ) { Text(if (updateBusy.value) strings.checkingUpdate else strings.checkUpdate) }
        // A null or blank hint draws nothing, not even the spacer.
        updateHint.value?.takeIf { it.isNotBlank() }?.let {
            Spacer(Modifier.height(6.dp))
            // updateHintError selects a fixed error colour for Err messages; otherwise the muted
            // palette colour is used.
            Text(it, color = if (updateHintError.value) Color(0xFFB24747) else palette.muted, fontSize = 13.sp)
        }
    }
}
