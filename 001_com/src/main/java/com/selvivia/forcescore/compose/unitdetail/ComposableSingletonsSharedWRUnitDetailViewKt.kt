/*
 * Supplies fixed list-item content for a unit detail screen: three section titles, a weapon table
 * header row, and horizontal dividers. Each value is a composable lambda with a LazyItemScope
 * receiver, so it can be handed to a lazy list as item content. None takes parameters. All colors
 * and text styles are read from MaterialTheme when the item composes, so they follow the active
 * theme. Nothing is shared between the values and they can be used in any order.
 */
package com.selvivia.forcescore.compose.unitdetail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// Shared item lambdas (section headers, table header and dividers) for the unit detail list.
internal object `ComposableSingletons$SharedWRUnitDetailViewKt` {
  /**
   * Section title in primary color; the 12dp top padding and 4dp bottom padding keep the title
   * closer to the items it introduces than to the section above.
   */
  internal val `lambda$572782483`: @Composable LazyItemScope.() -> Unit = { ->
    Text(text = "Shooting Weapons",
      color = MaterialTheme.colorScheme.primary,
      style = MaterialTheme.typography.labelLarge,
      fontWeight = FontWeight.SemiBold,
      modifier = Modifier.padding(start = 16.dp,
          top = 12.dp, end = 16.dp, bottom = 4.dp))
  }

  /**
   * The weights 0.6, 0.2 and 0.2 sum to 1, so the width left after the 8dp side padding splits
   * 60/20/20: a 316dp row leaves 300dp, giving 180, 60 and 60dp. Data rows using the same weights
   * would line up under these columns.
   */
  internal val `lambda$-413661110`: @Composable LazyItemScope.() -> Unit = { ->
    Row(modifier = Modifier.fillMaxWidth().background(color =
        MaterialTheme.colorScheme.primaryContainer).padding(horizontal = 8.dp,
        vertical = 6.dp), horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top) {
      // Has no textAlign, so it stays start-aligned, while the two stat columns are centered.
      Text(text = "Weapon", color = MaterialTheme.colorScheme.onPrimaryContainer,
        style = MaterialTheme.typography.titleSmall,
        modifier = Modifier.weight(weight = 0.6F))
      Text(text = "Range", color = MaterialTheme.colorScheme.onPrimaryContainer,
        style = MaterialTheme.typography.labelSmall, fontWeight =
            FontWeight.SemiBold, textAlign = TextAlign.Center, modifier =
          Modifier.weight(weight = 0.2F))
      Text(text = "S", color = MaterialTheme.colorScheme.onPrimaryContainer,
        style = MaterialTheme.typography.labelSmall, fontWeight =
            FontWeight.SemiBold, textAlign = TextAlign.Center, modifier =
          Modifier.weight(weight = 0.2F))
    }
  }

  /**
   * Inset 16dp on both sides, unlike the dividers below, which are inset only at the start.
   */
  internal val `lambda$-491651381`: @Composable LazyItemScope.() -> Unit = { ->
    HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp),
        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25F))
  }

  internal val `lambda$-809966600`: @Composable LazyItemScope.() -> Unit = { ->
    Text(text = "Magical Powers", color = MaterialTheme.colorScheme.primary,
      style = MaterialTheme.typography.labelLarge, fontWeight =
          FontWeight.SemiBold, modifier = Modifier.padding(start = 16.dp, top =
          12.dp, end = 16.dp, bottom = 4.dp))
  }

  /**
   * Alpha 0.15 gives a fainter line than the 0.25 dividers, so two separator strengths are
   * available.
   */
  internal val `lambda$332774232`: @Composable LazyItemScope.() -> Unit = { ->
    HorizontalDivider(modifier = Modifier.padding(start = 16.dp),
        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.15F))
  }

  /**
   * copy(alpha) keeps the theme's outline hue and changes only its opacity, so the divider still
   * follows the theme.
   */
  internal val `lambda$-1393754911`: @Composable LazyItemScope.() -> Unit = { ->
    HorizontalDivider(modifier = Modifier.padding(start = 16.dp),
        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25F))
  }

  internal val `lambda$96597096`: @Composable LazyItemScope.() -> Unit = { ->
    Text(text = "Heroic Actions", color = MaterialTheme.colorScheme.primary,
      style = MaterialTheme.typography.labelLarge, fontWeight =
          FontWeight.SemiBold, modifier = Modifier.padding(start = 16.dp, top =
          12.dp, end = 16.dp, bottom = 4.dp))
  }

  internal val `lambda$-2112329312`: @Composable LazyItemScope.() -> Unit = { ->
    HorizontalDivider(modifier = Modifier.padding(start = 16.dp),
        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25F))
  }

  internal val `lambda$-1684266985`: @Composable LazyItemScope.() -> Unit = { ->
    HorizontalDivider(modifier = Modifier.padding(start = 16.dp),
        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.15F))
  }

  /**
   * Same start inset and 0.25 opacity as the dividers at 69 and 81.
   */
  internal val `lambda$-2084463169`: @Composable LazyItemScope.() -> Unit = { ->
    HorizontalDivider(modifier = Modifier.padding(start = 16.dp),
        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25F))
  }
}
