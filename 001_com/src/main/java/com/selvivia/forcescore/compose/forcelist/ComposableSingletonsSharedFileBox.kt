/*
 * Holds one composable lambda that draws nothing, usable as an empty slot.
 */
package com.selvivia.forcescore.compose.forcelist

import androidx.compose.runtime.Composable

internal object `ComposableSingletons$SharedFileBoxKt` {
  internal val `lambda$_1426881605`: @Composable () -> Unit = {
  }
}
