/*
 * Holds reusable composable item bodies for a lazy list of unit details: a "Weapon Profiles" label
 * in the primary color, headers for the ranged and melee weapon tables, and outline-colored
 * dividers. Each property has type @Composable LazyItemScope.() -> Unit, so it can be passed
 * straight to a lazy list item. The object keeps no other state.
 */
@file:Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")

package com.selvivia.forcescore.compose.unitdetail

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Shared item bodies for the unit detail list: section title, weapon table headers and dividers.
object `ComposableSingletons$SharedW40k9eUnitDetailViewKt` {
  /**
   * Padding is 16dp on both sides, 12dp above and only 4dp below, so the label sits close to
   * whatever comes after it.
   */
  internal var `lambda$181488127`: @Composable LazyItemScope.() -> Unit =
    {
      Text(
        "Weapon Profiles",
        Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 4.dp),
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelLarge,
      )
    }

  /**
   * Calls W40k9eWeaponTableHeader with a fixed title. The melee variant below differs only in its
   * text.
   */
  internal var `lambda$-974829372`: @Composable LazyItemScope.() -> Unit =
    {
      W40k9eWeaponTableHeader("Ranged Weapons")
    }

  /**
   * Inset 16dp on both sides, with the outline color at 25% alpha. The divider at 44 is identical.
   */
  internal var `lambda$832298221`: @Composable LazyItemScope.() -> Unit =
    {
      HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f))
    }

  internal var `lambda$1576120045`: @Composable LazyItemScope.() -> Unit =
    {
      W40k9eWeaponTableHeader("Melee Weapons")
    }

  internal var `lambda$-1236017962`: @Composable LazyItemScope.() -> Unit =
    {
      HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f))
    }

  /**
   * From here on, dividers are inset only at the start, so the end reaches the edge. Alpha
   * alternates between 0.15 and 0.25, and the lower value draws a fainter line.
   */
  internal var `lambda$-1964294745`: @Composable LazyItemScope.() -> Unit =
    {
      HorizontalDivider(Modifier.padding(start = 16.dp), color = MaterialTheme.colorScheme.outline.copy(alpha = 0.15f))
    }

  internal var `lambda$221834346`: @Composable LazyItemScope.() -> Unit =
    {
      HorizontalDivider(Modifier.padding(start = 16.dp), color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f))
    }

  internal var `lambda$-1162449228`: @Composable LazyItemScope.() -> Unit =
    {
      HorizontalDivider(Modifier.padding(start = 16.dp), color = MaterialTheme.colorScheme.outline.copy(alpha = 0.15f))
    }

  internal var `lambda$-1710504249`: @Composable LazyItemScope.() -> Unit =
    {
      HorizontalDivider(Modifier.padding(start = 16.dp), color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f))
    }
}
