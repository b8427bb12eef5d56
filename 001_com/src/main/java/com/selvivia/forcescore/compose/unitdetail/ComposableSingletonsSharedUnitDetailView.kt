/*
 * Holds fixed composable lambdas for a unit detail screen: inset dividers for lazy list items, a
 * faded "Add notes..." text, and close and check icons labelled Discard and Save. Each is a
 * top-level val, so every caller gets the same lambda object on every recomposition rather than a
 * fresh one. None takes parameters or reads state other than the current MaterialTheme color
 * scheme, so a theme change restyles all of them at once.
 */
package com.selvivia.forcescore.compose.unitdetail

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.symbol_check_24
import forces.forcescore.generated.resources.symbol_close_24
import org.jetbrains.compose.resources.painterResource

/**
 * Draws a divider inset 16 dp from the start edge, in the theme outline color at 25% alpha. The
 * LazyItemScope receiver means it can only be invoked from inside a lazy list item.
 */
internal val sharedUnitDetailDivider25At225: (@Composable LazyItemScope.() -> Unit) = {
                    HorizontalDivider(
                        modifier = Modifier.padding(start = 16.dp),
                        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f),
                    )
}

/**
 * Same 16 dp inset divider, but at 15% alpha, so it draws a fainter line than the 25% variants.
 */
internal val sharedUnitDetailDivider15At301: (@Composable LazyItemScope.() -> Unit) = {
                    HorizontalDivider(
                        modifier = Modifier.padding(start = 16.dp),
                        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.15f),
                    )
}

/**
 * Draws exactly the same divider as sharedUnitDetailDivider25At225: 16 dp inset, 25% outline
 * alpha.
 */
internal val sharedUnitDetailDivider25At309: (@Composable LazyItemScope.() -> Unit) = {
                    HorizontalDivider(
                        modifier = Modifier.padding(start = 16.dp),
                        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f),
                    )
}

/**
 * Matches sharedUnitDetailDivider15At301 line for line.
 */
internal val sharedUnitDetailDivider15At323: (@Composable LazyItemScope.() -> Unit) = {
                    HorizontalDivider(
                        modifier = Modifier.padding(start = 16.dp),
                        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.15f),
                    )
}

/**
 * A third 25% divider, identical to the other two 25% vals.
 */
internal val sharedUnitDetailDivider25At331: (@Composable LazyItemScope.() -> Unit) = {
                    HorizontalDivider(
                        modifier = Modifier.padding(start = 16.dp),
                        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f),
                    )
}

/**
 * The text alpha is half of onSurfaceVariant's own alpha, so an opaque theme color is drawn at
 * 0.5. This val is a plain composable lambda, not a LazyItemScope extension, so it can be used
 * outside a list.
 */
internal val sharedUnitDetailAddNotesText: @Composable (() -> Unit) = {
                    Text(
                        text = "Add notes...",
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                    )
}

/**
 * Draws the close drawable at 20 dp, tinted with the primary color. The "Discard" content
 * description gives screen readers a label.
 */
internal val sharedUnitDetailDiscardIconAt533: @Composable (() -> Unit) = {
                    Icon(
                        painter = painterResource(Res.drawable.symbol_close_24),
                        contentDescription = "Discard",
                        modifier = Modifier.size(20.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
}

/**
 * Draws the check drawable with the same 20 dp size and primary tint, announced as "Save".
 */
internal val sharedUnitDetailSaveIconAt544: @Composable (() -> Unit) = {
                    Icon(
                        painter = painterResource(Res.drawable.symbol_check_24),
                        contentDescription = "Save",
                        modifier = Modifier.size(20.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
}

/**
 * Identical to sharedUnitDetailDiscardIconAt533.
 */
internal val sharedUnitDetailDiscardIconAt678: @Composable (() -> Unit) = {
                    Icon(
                        painter = painterResource(Res.drawable.symbol_close_24),
                        contentDescription = "Discard",
                        modifier = Modifier.size(20.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
}

/**
 * Identical to sharedUnitDetailSaveIconAt544.
 */
internal val sharedUnitDetailSaveIconAt686: @Composable (() -> Unit) = {
                    Icon(
                        painter = painterResource(Res.drawable.symbol_check_24),
                        contentDescription = "Save",
                        modifier = Modifier.size(20.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
}
