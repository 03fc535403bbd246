package ru.elvinex.mobile.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the share-APK dialog.
@Suppress("unused")
object ShareApkDialogSlots {

  /**
   * Each field reuses its top-level lambda, so every read yields the same instance.
   */
  internal val emptyConfirmButton: @Composable () -> Unit =
      shareApkEmptyConfirmButton

  internal val emptyDismissButton: @Composable () -> Unit =
      shareApkEmptyDismissButton

  internal val title: @Composable () -> Unit =
      shareApkTitle

  /**
   * The label fields below need a RowScope receiver, as button content does.
   */
  internal val openHotspotLabel: @Composable RowScope.() -> Unit =
      shareApkOpenHotspotLabel

  internal val checkLabel: @Composable RowScope.() -> Unit =
      shareApkCheckLabel

  internal val sendDirectLabel: @Composable RowScope.() -> Unit =
      shareApkSendDirectLabel

  internal val stopLabel: @Composable RowScope.() -> Unit =
      shareApkStopLabel
}
