/*
 * Supplies four fixed composable slots for a selection card: a centred info icon, a more-options
 * icon, and a matching red Delete label and icon. Each reads MaterialTheme when composed, so theme
 * changes still apply although the lambdas are shared.
 */
package com.selvivia.forcescore.compose.forcelist

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.symbol_delete_24
import org.jetbrains.compose.resources.painterResource

internal object `ComposableSingletons$SharedInformationalSelectionCardKt` {
  /**
   * The Box fills the size its parent gives it and centres the 18dp icon inside that larger area.
   */
  internal val `lambda$28382596`: @Composable () -> Unit = {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment =
        Alignment.Center) {
      Icon(painter = infoIconPainter(), contentDescription =
          "Information", modifier = Modifier.size(18.dp), tint =
          MaterialTheme.colorScheme.onSurfaceVariant)
    }
  }

  /**
   * The onTertiaryContainer tint gives contrast against a tertiary-container background.
   */
  internal val `lambda$_1780813664`: @Composable () -> Unit = {
    Icon(painter = moreVertIconPainter(), contentDescription =
        "More options", modifier = Modifier.size(18.dp), tint =
        MaterialTheme.colorScheme.onTertiaryContainer)
  }

  /**
   * This label and the icon below both use the theme's error colour, so the Delete text and its
   * icon match.
   */
  internal val `lambda$706682185`: @Composable () -> Unit = {
    Text(text = "Delete", color = MaterialTheme.colorScheme.error)
  }

  /**
   * Without a size modifier, this icon keeps Icon's default size, unlike the 18dp icons above.
   */
  internal val `lambda$_981281332`: @Composable () -> Unit = {
    Icon(painter = painterResource(Res.drawable.symbol_delete_24),
        contentDescription = "Delete", tint = MaterialTheme.colorScheme.error)
  }
}
