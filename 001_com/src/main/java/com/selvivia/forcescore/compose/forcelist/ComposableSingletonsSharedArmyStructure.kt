/*
 * Holds one shared composable that draws the search symbol as a 20dp icon, kept in a singleton
 * object so every reference reuses the same lambda instance.
 */
package com.selvivia.forcescore.compose.forcelist

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.symbol_search_24
import org.jetbrains.compose.resources.painterResource

internal object `ComposableSingletons$SharedArmyStructureKt` {
  /**
   * The content description is null, so accessibility services treat the icon as decorative and
   * any meaning must come from the control around it.
   */
  internal val `lambda$1870795086`: @Composable () -> Unit = {
    Icon(painter =
        painterResource(Res.drawable.symbol_search_24), contentDescription = null,
        modifier = Modifier.size(20.dp))
  }
}
