package ru.elvinex.mobile.ui.profile

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

fun openAvatarPicker(
    pickAvatar: ManagedActivityResultLauncher<String, Uri?>,
): () -> Unit {
    return { pickAvatar.launch("image/*") }
}
