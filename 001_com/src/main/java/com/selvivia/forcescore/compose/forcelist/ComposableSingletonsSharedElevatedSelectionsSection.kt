/*
 * Keeps two fixed composable slots for an elevated selections section: a faded info icon and a
 * "Done" text label for a row-scoped slot.
 */
package com.selvivia.forcescore.compose.forcelist

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object `ComposableSingletons$SharedElevatedSelectionsSectionKt` {
  /**
   * The onSurfaceVariant tint is copied at alpha 0.6, so the icon reads as secondary next to text
   * while still following the theme's colours.
   */
  internal val `lambda$166486361`: @Composable () -> Unit = {
    Icon(painter = infoIconPainter(), contentDescription =
        "View rules", modifier = Modifier.size(16.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f))
  }

  /**
   * The RowScope receiver means this can only be passed to a slot that supplies a Row scope, such
   * as a Material button's content.
   */
  internal val `lambda$612769340`: @Composable RowScope.() -> Unit = {
    Text(text = "Done")
  }
}
