/*
 * Holds reusable Compose content for the fixed rows of a unit detail list: the Damage Table and
 * Attacks section titles, the attacks column header row, and thin dividers. Each value is a
 * composable lambda with a LazyItemScope receiver, which matches the content parameter of
 * LazyListScope.item, so a list can pass it in directly. As top-level vals they are built once and
 * shared by every composition. None of them takes parameters; colors and text styles come from
 * MaterialTheme where they are composed.
 */
package com.selvivia.forcescore.compose.unitdetail

import androidx.compose.foundation.background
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
import androidx.compose.ui.unit.dp

/**
 * The 16.dp start padding matches the start inset of the inset dividers, so the title text and
 * those rules begin at the same horizontal position.
 */
@JvmField
internal val damageTableTitle: @Composable LazyItemScope.() -> Unit = { Text("Damage Table", modifier = androidx.compose.ui.Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 4.dp), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge) }

/**
 * The 8.dp horizontal padding is the same as the attacks header row's, so this rule and that row's
 * background share their left and right edges.
 */
@JvmField
internal val damageTableDivider: @Composable LazyItemScope.() -> Unit = { HorizontalDivider(modifier = androidx.compose.ui.Modifier.padding(horizontal = 8.dp), color = MaterialTheme.colorScheme.outline.copy(alpha = 0.12f)) }

@JvmField
internal val damageTableInsetDivider: @Composable LazyItemScope.() -> Unit = { HorizontalDivider(modifier = androidx.compose.ui.Modifier.padding(start = 16.dp), color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f)) }

@JvmField
internal val attacksTitle: @Composable LazyItemScope.() -> Unit = { Text("Attacks", modifier = androidx.compose.ui.Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 4.dp), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge) }

/**
 * The weights add up to 0.89, and a Row splits its width among weighted children in proportion to
 * each weight. Name gets 0.25/0.89, about 28%, and each 0.10 column about 11%, so changing one
 * weight shifts every column's share.
 */
@JvmField
internal val attacksHeaderRow: @Composable LazyItemScope.() -> Unit = {
    Row(modifier = androidx.compose.ui.Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.primaryContainer).padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // Name is a plain Text in onPrimaryContainer, which contrasts with the primaryContainer
        // background. The short column labels go through WAOSAttackColumnHeader.
        Text("Name", modifier = androidx.compose.ui.Modifier.weight(0.25f), color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.titleSmall)
        WAOSAttackColumnHeader("R", modifier = androidx.compose.ui.Modifier.weight(0.12f))
        WAOSAttackColumnHeader("A", modifier = androidx.compose.ui.Modifier.weight(0.10f))
        WAOSAttackColumnHeader("Hit", modifier = androidx.compose.ui.Modifier.weight(0.10f))
        WAOSAttackColumnHeader("Wnd", modifier = androidx.compose.ui.Modifier.weight(0.10f))
        WAOSAttackColumnHeader("Re", modifier = androidx.compose.ui.Modifier.weight(0.12f))
        WAOSAttackColumnHeader("D", modifier = androidx.compose.ui.Modifier.weight(0.10f))
    }
}

@JvmField
internal val attacksDivider: @Composable LazyItemScope.() -> Unit = { HorizontalDivider(modifier = androidx.compose.ui.Modifier.padding(horizontal = 8.dp), color = MaterialTheme.colorScheme.outline.copy(alpha = 0.12f)) }

@JvmField
internal val attacksInsetDivider: @Composable LazyItemScope.() -> Unit = { HorizontalDivider(modifier = androidx.compose.ui.Modifier.padding(start = 16.dp), color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f)) }

/**
 * This has the same 16.dp start inset as insetDivider but a 15% outline alpha instead of 25%, so
 * it draws a lighter line.
 */
@JvmField
internal val faintInsetDivider: @Composable LazyItemScope.() -> Unit = { HorizontalDivider(modifier = androidx.compose.ui.Modifier.padding(start = 16.dp), color = MaterialTheme.colorScheme.outline.copy(alpha = 0.15f)) }

@JvmField
internal val insetDivider: @Composable LazyItemScope.() -> Unit = { HorizontalDivider(modifier = androidx.compose.ui.Modifier.padding(start = 16.dp), color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f)) }

@JvmField
internal val secondFaintInsetDivider: @Composable LazyItemScope.() -> Unit = { HorizontalDivider(modifier = androidx.compose.ui.Modifier.padding(start = 16.dp), color = MaterialTheme.colorScheme.outline.copy(alpha = 0.15f)) }

@JvmField
internal val secondInsetDivider: @Composable LazyItemScope.() -> Unit = { HorizontalDivider(modifier = androidx.compose.ui.Modifier.padding(start = 16.dp), color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f)) }
