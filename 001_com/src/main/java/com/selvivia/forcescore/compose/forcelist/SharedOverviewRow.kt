/*
 * Draws a force's summary as two stacked rows. The first holds cost pills and then the force's
 * name. The primary pill always shows, and the secondary and tertiary pills show only when those
 * costs are non-null. The second row holds the roster's custom notes with an icon, and it appears
 * only when there are notes. Cost values become strings here, and the labels for the primary and
 * secondary costs come from the force's game system.
 */
package com.selvivia.forcescore.compose.forcelist

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.selvivia.forcescore.compose.theme.forcesExtendedColors
import com.selvivia.forcescore.compose.theme.forcesExtendedFontInfo
import com.selvivia.forcesmodels.ForceInterface

import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.symbol_edit_note

import org.jetbrains.compose.resources.painterResource

@Composable
fun SharedOverviewRow(
    force: ForceInterface,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is applied before the background and padding, so any size or padding
    // it adds sits outside the filled area.
    Column(
        modifier = modifier
            .background(MaterialTheme.colorScheme.background)
            .fillMaxWidth()
            .padding(vertical = 8.dp)
    ) {
        // With only one child, SpaceBetween places that child at the start.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The primary cost always renders, whatever its value.
                SharedPrimaryCostPill(
                    cost = force.primaryCost.toString(),
                    costName = force.gameSystem.primaryCostName()
                )

                // The 2dp gap and the pill are emitted together, and only for a non-null secondary
                // cost; a zero value still shows a pill.
                force.secondaryCost?.let { secondary ->
                    Spacer(modifier = Modifier.width(2.dp))

                    SharedSecondaryCostPill(
                        cost = secondary.toString(),
                        costName = force.gameSystem.secondaryCostName(),
                    )
                }

                force.tertiaryCost?.let { tertiary ->
                    Spacer(modifier = Modifier.width(2.dp))

                    // Unlike the other two pills, the tertiary pill receives no cost name.
                    SharedTertiaryCostPill(
                        cost = tertiary.toString(),
                    )
                }

                val name = force.name()
                // A blank or whitespace-only name skips the Text and its 6dp start gap. A long
                // name is cut to one line with an ellipsis.
                if (name.isNotBlank()) {
                    Text(
                        modifier = Modifier.padding(start = 6.dp),
                        text = name,
                        style = MaterialTheme.typography.bodyMedium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        }
        // A null or empty notes string hides the whole row. A string of only spaces passes
        // isNotEmpty and still renders.
        force.roster.customNotes?.let { notes ->
            if (notes.isNotEmpty()) {
                // When the theme's notes color is null, the row falls back to the scheme's
                // secondary color, and the icon and text share it.
                val notesColor = MaterialTheme.forcesExtendedColors.notes
                    ?: MaterialTheme.colorScheme.secondary
                // A theme flag chooses between monospace and default type for the notes.
                val notesFontFamily = if (MaterialTheme.forcesExtendedFontInfo.notesMonospaced) FontFamily.Monospace else FontFamily.Default
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .padding(top = 6.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The 4dp top padding shifts the 14dp icon down from the row's top edge,
                    // because the row aligns to the top instead of centering against multi-line
                    // text.
                    Icon(
                        modifier = Modifier
                            .padding(top = 4.dp, end = 6.dp)
                            .size(14.dp),
                        painter = painterResource(resource = Res.drawable.symbol_edit_note),
                        contentDescription = "Notes",
                        tint = notesColor
                    )

                    // Notes longer than three lines are cut off with an ellipsis.
                    Text(
                        text = notes,
                        style = MaterialTheme.typography.bodySmall,
                        color = notesColor,
                        fontFamily = notesFontFamily,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 3,
                    )
                }
            }
        }
    }
}
