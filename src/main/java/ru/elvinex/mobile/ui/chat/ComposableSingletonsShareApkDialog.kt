package ru.elvinex.mobile.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the share-APK dialog.
@Suppress("unused")
object ComposableSingletonsShareApkDialogKt {

  /**
   * Each field reuses its top-level lambda, so every read yields the same instance.
   */
  internal val lambda_1: @Composable () -> Unit =
      composableSingletonsShareApkDialog1

  internal val lambda_2: @Composable () -> Unit =
      composableSingletonsShareApkDialog2

  internal val lambda_3: @Composable () -> Unit =
      composableSingletonsShareApkDialog3

  /**
   * Fields 4 to 7 need a RowScope receiver, as button content does.
   */
  internal val lambda_4: @Composable RowScope.() -> Unit =
      composableSingletonsShareApkDialog4

  internal val lambda_5: @Composable RowScope.() -> Unit =
      composableSingletonsShareApkDialog5

  internal val lambda_6: @Composable RowScope.() -> Unit =
      composableSingletonsShareApkDialog6

  internal val lambda_7: @Composable RowScope.() -> Unit =
      composableSingletonsShareApkDialog7
}
