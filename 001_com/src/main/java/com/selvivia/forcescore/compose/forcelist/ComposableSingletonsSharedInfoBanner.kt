/*
 * Provides a shared composable for a dismiss control: the close symbol at 16dp, labelled "Dismiss"
 * so accessibility services announce its purpose.
 */
package com.selvivia.forcescore.compose.forcelist

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.symbol_close_24
import org.jetbrains.compose.resources.painterResource

internal object `ComposableSingletons$SharedInfoBannerKt` {
  /**
   * The onSurface tint is copied with alpha 0.6, so the icon follows the theme's light or dark
   * colour but appears 60% opaque.
   */
  internal val `lambda$_59712028`: @Composable () -> Unit = {
    Icon(painter =
        painterResource(Res.drawable.symbol_close_24),
        contentDescription = "Dismiss", modifier = Modifier.size(16.dp),
        tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
  }
}
