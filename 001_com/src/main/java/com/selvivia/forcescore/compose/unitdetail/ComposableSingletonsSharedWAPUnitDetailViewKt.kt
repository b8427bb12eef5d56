/*
 * Supplies fixed pieces of the weapons list as composable lambdas with a LazyItemScope receiver,
 * so they can run only inside a lazy list item. Each reads MaterialTheme when composed, so colors
 * and text styles follow whatever theme is active there.
 */
package com.selvivia.forcescore.compose.unitdetail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// Static list items (section title, column header and dividers) for the weapons list.
object `ComposableSingletons$SharedWAPUnitDetailViewKt` {
  /**
   * Section title in the primary color, with less padding below than above.
   */
  internal val `lambda$-164626948`: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = "Weapons",
      modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 4.dp),
      color = MaterialTheme.colorScheme.primary,
      style = MaterialTheme.typography.labelLarge,
      fontWeight = FontWeight.SemiBold,
    )
  }

  /**
   * Header row on a primaryContainer background. Its column weights 0.45, 0.2, 0.15 and 0.2 add up
   * to 1.0, so the columns share the whole inner width: a 400dp row minus 16dp of horizontal
   * padding leaves 384dp, of which Weapon gets 172.8dp.
   */
  internal val `lambda$-183458829`: @Composable LazyItemScope.() -> Unit = {
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .background(MaterialTheme.colorScheme.primaryContainer)
        .padding(horizontal = 8.dp, vertical = 6.dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top,
    ) {
      // Weapon keeps default start alignment and the titleSmall style, while the other three
      // headers are centred labelSmall SemiBold.
      Text(
        text = "Weapon",
        modifier = Modifier.weight(0.45f),
        color = MaterialTheme.colorScheme.onPrimaryContainer,
        style = MaterialTheme.typography.titleSmall,
      )
      Text(
        text = "Range",
        modifier = Modifier.weight(0.2f),
        color = MaterialTheme.colorScheme.onPrimaryContainer,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
      )
      Text(
        text = "S",
        modifier = Modifier.weight(0.15f),
        color = MaterialTheme.colorScheme.onPrimaryContainer,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
      )
      Text(
        text = "Type",
        modifier = Modifier.weight(0.2f),
        color = MaterialTheme.colorScheme.onPrimaryContainer,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
      )
    }
  }

  /**
   * Inset on both sides, with the outline color at 25% alpha.
   */
  internal val `lambda$-1631465676`: @Composable LazyItemScope.() -> Unit = {
    HorizontalDivider(
      modifier = Modifier.padding(horizontal = 16.dp),
      color = MaterialTheme.colorScheme.outline.copy(0.25f),
    )
  }

  /**
   * Inset only at the start, with the outline color at a fainter 15% alpha.
   */
  internal val `lambda$1771998395`: @Composable LazyItemScope.() -> Unit = {
    HorizontalDivider(
      modifier = Modifier.padding(start = 16.dp),
      color = MaterialTheme.colorScheme.outline.copy(0.15f),
    )
  }

  /**
   * Same 25% alpha as the first divider, but inset only at the start.
   */
  internal val `lambda$-1098990325`: @Composable LazyItemScope.() -> Unit = {
    HorizontalDivider(
      modifier = Modifier.padding(start = 16.dp),
      color = MaterialTheme.colorScheme.outline.copy(0.25f),
    )
  }

  /**
   * Same values as the 15% start-inset divider above.
   */
  internal val `lambda$-1137561877`: @Composable LazyItemScope.() -> Unit = {
    HorizontalDivider(
      modifier = Modifier.padding(start = 16.dp),
      color = MaterialTheme.colorScheme.outline.copy(0.15f),
    )
  }

  /**
   * Same values as the 25% start-inset divider above.
   */
  internal val `lambda$820961939`: @Composable LazyItemScope.() -> Unit = {
    HorizontalDivider(
      modifier = Modifier.padding(start = 16.dp),
      color = MaterialTheme.colorScheme.outline.copy(0.25f),
    )
  }
}
