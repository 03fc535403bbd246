package ru.elvinex.mobile.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the peer QR dialogs.
@Suppress("unused")
object PeerQrDialogSlots {

  /**
   * Each field reuses its top-level lambda, so every read returns the same instance.
   */
  internal val emptyConfirmButton: @Composable () -> Unit =
      peerQrEmptyConfirmButton

  internal val emptyDismissButton: @Composable () -> Unit =
      peerQrEmptyDismissButton

  internal val emptyTitle: @Composable () -> Unit =
      peerQrEmptyTitle

  /**
   * The label fields below need a RowScope receiver, as button content does.
   */
  internal val emptySendIdLabel: @Composable RowScope.() -> Unit =
      peerQrEmptySendIdLabel

  internal val emptyScanLabel: @Composable RowScope.() -> Unit =
      peerQrEmptyScanLabel

  internal val closeLabel: @Composable RowScope.() -> Unit =
      peerQrCloseLabel
}
