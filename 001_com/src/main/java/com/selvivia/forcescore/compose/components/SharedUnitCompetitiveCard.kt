/*
 * Shows one unit's tournament stats as a card, finding the unit by matching unitName against
 * canonicalUnitID in the inclusion data and in the trend data's winners and losers. Both sources
 * are optional. A section is dropped when its source has no matching row, and the card is skipped
 * entirely when neither has one. Signed deltas choose between the two colors declared at the end,
 * and StatLine lays out each label-value pair.
 */
package com.selvivia.forcescore.compose.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.selvivia.forcescore.tournaments.models.BCPUnitInclusionQuadrantDTO
import com.selvivia.forcescore.tournaments.models.BCPUnitMonthlyTrendsDTO

import kotlin.math.roundToInt

/**
 * Competitive stats card for a single unit, built from tournament inclusion and monthly trend data.
 *
 * Renders nothing at all when no stats exist for the unit — no misleading empty card.
 */
@Composable
fun SharedUnitCompetitiveCard(
    unitName: String,
    inclusion: BCPUnitInclusionQuadrantDTO?,
    trends: BCPUnitMonthlyTrendsDTO?,
    modifier: Modifier = Modifier
) {
    val inclusionRow = inclusion?.units?.firstOrNull { it.canonicalUnitID == unitName }
    // Winners are searched before losers, so an ID present in both lists takes the winners entry;
    // null trends yields no row.
    val trendRow = trends?.let { t -> (t.winners + t.losers).firstOrNull { it.canonicalUnitID == unitName } }
    // Returning before Surface means the caller's modifier takes up no space when nothing matches.
    if (inclusionRow == null && trendRow == null) return

    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                "IN TOURNAMENT PLAY",
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            if (inclusionRow != null) {
                StatLine("All lists", "${inclusionRow.allListsPercent.roundToInt()}%")
                StatLine("Top-quartile finishes", "${inclusionRow.topQuartilePercent.roundToInt()}%")
                // Zero counts as non-negative, so a delta of 0 reads as 0 points more often. The
                // sign picks the wording and color, and only the magnitude is rounded: −3.6
                // becomes 4 points less often.
                Text(
                    text = if (inclusionRow.deltaPercent >= 0) {
                        "Winners take it ${kotlin.math.abs(inclusionRow.deltaPercent).roundToInt()} points more often than the field"
                    } else {
                        "Winners take it ${kotlin.math.abs(inclusionRow.deltaPercent).roundToInt()} points less often than the field"
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = if (inclusionRow.deltaPercent >= 0) UnitRising else UnitFalling
                )
                // The counts come from the whole inclusion dataset, not the unit row, so they
                // describe every list surveyed.
                if (inclusion != null) {
                    Text(
                        text = "From ${inclusion.topQuartileLists} top finishes of ${inclusion.totalLists} lists",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }

            if (trendRow != null) {
                StatLine(
                    label = "This month",
                    value = "${if (trendRow.deltaPercent >= 0) "+" else "−"}${kotlin.math.abs(trendRow.deltaPercent).roundToInt()} pts",
                    valueColor = if (trendRow.deltaPercent >= 0) UnitRising else UnitFalling
                )
            }
        }
    }
}

@Composable
private fun StatLine(label: String, value: String, valueColor: androidx.compose.ui.graphics.Color? = null) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The weight lets the label fill the leftover width, which pushes the value to the right
        // edge.
        Text(label, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        Text(
            value,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
            color = valueColor ?: MaterialTheme.colorScheme.primary
        )
    }
}

/**
 * Both delta displays use UnitRising for values of zero or more and UnitFalling for negatives.
 */
private val UnitRising = Color(0xFF10B981)
private val UnitFalling = Color(0xFFEF4444)
