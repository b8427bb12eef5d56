/*
 * Keeps one composable for a lazy list's placeholder item reading "Nothing selected", in the muted
 * outline colour and bodyMedium style.
 */
package com.selvivia.forcescore.compose.forcelist

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object `ComposableSingletons$SharedSubdivisionDetailViewKt` {
  /**
   * The LazyItemScope receiver ties this to a lazy list item block; the 16dp padding spaces the
   * text from the list edges.
   */
  internal val `lambda$1225376455`: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Nothing selected", modifier = Modifier.padding(16.dp),
        color = MaterialTheme.colorScheme.outline, style =
        MaterialTheme.typography.bodyMedium)
  }
}
