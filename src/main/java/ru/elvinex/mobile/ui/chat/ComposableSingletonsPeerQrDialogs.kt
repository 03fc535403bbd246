package ru.elvinex.mobile.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the peer QR dialogs.
@Suppress("unused")
object ComposableSingletonsPeerQrDialogsKt {

  /**
   * Each field reuses its top-level lambda, so every read returns the same instance.
   */
  internal val lambda_1: @Composable () -> Unit =
      composableSingletonsPeerQrDialogs1

  internal val lambda_2: @Composable () -> Unit =
      composableSingletonsPeerQrDialogs2

  internal val lambda_3: @Composable () -> Unit =
      composableSingletonsPeerQrDialogs3

  /**
   * Fields 4 to 6 need a RowScope receiver, as button content does.
   */
  internal val lambda_4: @Composable RowScope.() -> Unit =
      composableSingletonsPeerQrDialogs4

  internal val lambda_5: @Composable RowScope.() -> Unit =
      composableSingletonsPeerQrDialogs5

  internal val lambda_6: @Composable RowScope.() -> Unit =
      composableSingletonsPeerQrDialogs6
}
