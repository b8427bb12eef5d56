/*
 * Draws a list header for one subdivision. A faint, tinted watermark image may sit behind a column
 * with three parts: an optional type label; a row showing either a cost pill with a small name or
 * a larger name on its own; and an optional flag-and-subfaction line. The header is clickable only
 * when a selection callback is given, and it passes the same subdivision back. The nested flag
 * changes both the indent and the text sizes.
 */
package com.selvivia.forcescore.compose.forcelist

import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource

import com.selvivia.forcesmodels.SubdivisionInterface

import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.symbol_flag_24

@Composable
fun SharedSubdivisionHeader(
    subdivision: SubdivisionInterface,
    nested: Boolean = false,
    hidesCostWhenZero: Boolean = false,
    onSubdivisionSelected: ((SubdivisionInterface) -> Unit)? = null,
    watermark: Painter? = null
) {
    // With nested set, the start padding becomes 16 × 1.5 = 24dp, while the end padding below
    // stays fixed at 16dp.
    val subdivisionHorizontalPadding = 16.dp
    // Nested subdivisions indent their header content further.
    val contentStartPadding = if (nested) subdivisionHorizontalPadding * 1.5f else subdivisionHorizontalPadding

    // Clip to bounds so the offset watermark doesn't draw outside the header
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clipToBounds()
            .let { if (onSubdivisionSelected != null) it.clickable { onSubdivisionSelected(subdivision) } else it },
        contentAlignment = Alignment.TopStart
    ) {
        // Draw watermark if present
        watermark?.let {
            // matchParentSize sizes the image to the Box after the column is measured, so the
            // watermark never makes the header taller. The 12dp offset pushes its right part past
            // the edge, where clipToBounds trims it, and alpha 0.1 with the onSurface tint keeps
            // it faint.
            Image(
                painter = it,
                contentDescription = null,
                modifier = Modifier
                    .matchParentSize()
                    .offset(x = 12.dp)
                    .alpha(.1f),
                colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.onSurface),
                alignment = Alignment.CenterEnd,
                contentScale = ContentScale.Fit
            )
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = contentStartPadding, top = 8.dp, end = 16.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A blank or whitespace-only type leaves out the label entirely rather than showing an
            // empty line.
            if (subdivision.type.isNotBlank()) {
                Text(
                    subdivision.type,
                    style = if (nested) MaterialTheme.typography.labelMedium
                    else MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1
                )
            }
            // The top gap is added only when the type label above is shown, so a header without a
            // type starts directly with this row.
            Row(
                modifier = if (subdivision.type.isNotBlank()) Modifier.padding(top = 6.dp) else Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The cost is compared as text, so only a blank value or exactly "0" hides the
                // pill; a value such as "0.0" would still show it.
                if (subdivision.primaryCost.isNotBlank() && subdivision.primaryCost != "0") {
                    SharedPrimaryCostPill(subdivision.primaryCost)
                    // The row has no spacing of its own, so the two leading spaces separate the
                    // name from the pill.
                    Text(
                        "  " + subdivision.effectiveName,
                        color = MaterialTheme.colorScheme.secondary,
                        style = MaterialTheme.typography.labelSmall,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1
                    )
                } else {
                    // Without a cost, the name is the main content, so it uses the primary colour
                    // and the larger, nested-dependent style.
                    Text(
                        subdivision.effectiveName,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                        style = if (nested) MaterialTheme.typography.labelMedium else MaterialTheme.typography.labelLarge
                    )
                }
            }
            // Only a null subfaction hides this line. If the display name is null, an empty string
            // is shown next to the flag (see the Text below).
            if (subdivision.subfaction != null) {
                Row(modifier = Modifier.padding(top = 4.dp), verticalAlignment = Alignment.Top) {
                    // The 2dp top padding lines the 14dp flag up with the top of the small text,
                    // since the row aligns its children to the top.
                    Icon(
                        painterResource(Res.drawable.symbol_flag_24),
                        contentDescription = null,
                        modifier = Modifier
                            .padding(top = 2.dp, end = 4.dp)
                            .size(14.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                    Text(
                        subdivision.subfactionDisplayName() ?: "",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
    }
}
