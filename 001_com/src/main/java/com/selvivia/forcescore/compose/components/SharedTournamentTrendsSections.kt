/*
 * Shows two stacked trend cards: monthly faction movers from an optional monthly-trends object,
 * and recent podium finishes from a list. Both cards go through TrendsCard, which draws the title,
 * an optional subtitle and the card body, and both fall back to EmptyLine when they have nothing
 * to list. Movers are split into rising and falling groups of at most five rows each, using the
 * shared green and red colours. Podiums are capped at twenty rows with thin dividers between them,
 * and nothing is kept as state beyond the parameters.
 */
package com.selvivia.forcescore.compose.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.selvivia.forcescore.tournaments.models.BCPFactionTrendDTO
import com.selvivia.forcescore.tournaments.models.BCPMonthlyTrendsDTO
import com.selvivia.forcescore.tournaments.models.BCPPodiumDTO
import com.selvivia.forcesmodels.AppCopy

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The two BCP trend sections: monthly movers and recent podiums.
 */
@Composable
fun SharedTournamentTrendsSections(
    monthlyTrends: BCPMonthlyTrendsDTO?,
    podiums: List<BCPPodiumDTO>,
    recentPodiumDays: Int,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        MonthlyMoversCard(monthlyTrends)
        RecentPodiumsCard(podiums, recentPodiumDays)
    }
}

@Composable
private fun MonthlyMoversCard(data: BCPMonthlyTrendsDTO?) {
    // The subtitle appears only when both month labels are present: previousMonth A and
    // latestMonth B give "A → B". If either is null, listOfNotNull leaves fewer than two entries
    // and the subtitle is dropped.
    val subtitle = data?.let {
        val months = listOfNotNull(it.previousMonth, it.latestMonth)
        if (months.size == 2) months.joinToString(" → ") else null
    }
    TrendsCard("Monthly Movers", subtitle) {
        // A null trends object and one whose winners and losers are both empty show the same
        // message.
        if (data == null) {
            EmptyLine("Not enough history yet — a trend needs two full months of synced tournaments.")
        } else if (data.winners.isEmpty() && data.losers.isEmpty()) {
            EmptyLine("Not enough history yet — a trend needs two full months of synced tournaments.")
        } else {
            if (data.winners.isNotEmpty()) {
                GroupLabel("Rising", positiveTrend)
                // Only the first five entries of each list are shown, in the order given, and no
                // sorting happens here.
                data.winners.take(5).forEach { FactionTrendRow(it) }
            }
            if (data.losers.isNotEmpty()) {
                GroupLabel("Falling", negativeTrend)
                data.losers.take(5).forEach { FactionTrendRow(it) }
            }
        }
    }
}

@Composable
private fun FactionTrendRow(trend: BCPFactionTrendDTO) {
    // A delta of exactly zero counts as positive, so it renders as a green "+0 pts".
    val positive = trend.deltaPercent >= 0
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weighted name takes the leftover width and is cut to one line, so the two figures
        // keep their natural width at the right.
        Text(trend.factionName, modifier = Modifier.weight(1f), maxLines = 1, style = MaterialTheme.typography.bodyMedium)
        Text(
            "${trend.currentPercent.roundToInt()}%",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // The sign and the rounded magnitude are built separately: -2.6 gives "−3 pts" and 2.4
        // gives "+2 pts". The sign follows the unrounded value, so -0.4 shows as a red "−0 pts".
        Text(
            (if (positive) "+" else "−") + abs(trend.deltaPercent).roundToInt() + " pts",
            style = MaterialTheme.typography.bodySmall,
            fontWeight = FontWeight.SemiBold,
            color = if (positive) positiveTrend else negativeTrend
        )
    }
}

@Composable
private fun RecentPodiumsCard(podiums: List<BCPPodiumDTO>, days: Int) {
    TrendsCard("Recent Podiums", AppCopy.tournamentRecentPodiumsSubtitle(days)) {
        if (podiums.isEmpty()) {
            EmptyLine("No podium finishes synced for this filter yet.")
        } else {
            // A divider is drawn before every row except the first, so dividers sit only between
            // podiums.
            podiums.take(20).forEachIndexed { index, podium ->
                if (index > 0) {
                    HorizontalDivider(
                        thickness = 0.5.dp,
                        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f)
                    )
                }
                PodiumRow(podium)
            }
        }
    }
}

@Composable
private fun PodiumRow(podium: BCPPodiumDTO) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text(
            AppCopy.tournamentPlacingLabel(podium.placing),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(1.dp)
        ) {
            // When the faction name is null, the event name is used as the title instead.
            Text(
                podium.factionName ?: podium.eventName,
                maxLines = 2,
                style = MaterialTheme.typography.bodyMedium
            )
            // Present, non-blank parts are joined with " · ". The event name is included only when
            // a faction exists, since otherwise it is already the title. For example, a blank
            // detachment, a faction, event X and country Y give "X · Y".
            val detail = listOfNotNull(
                podium.detachmentName?.takeIf { it.isNotBlank() },
                podium.eventName.takeIf { it.isNotBlank() && podium.factionName != null },
                podium.country.takeIf { it.isNotBlank() }
            ).joinToString(" · ")
            // When every part is dropped, the second line is left out entirely rather than shown
            // empty.
            if (detail.isNotEmpty()) {
                Text(
                    detail,
                    maxLines = 2,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        // Only the text before the first 'T' is kept, so a timestamp shows just its date part. A
        // string with no 'T' is shown whole.
        Text(
            podium.eventEndDate.substringBefore('T'),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

@Composable
private fun GroupLabel(text: String, color: Color) {
    // The 6dp top padding separates the Rising and Falling groups from the rows above them.
    Text(
        text.uppercase(),
        color = color,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.padding(top = 6.dp)
    )
}

@Composable
private fun EmptyLine(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}

// Green for rising trend deltas, red for falling ones.
private val positiveTrend = Color(0xFF10B981)
private val negativeTrend = Color(0xFFEF4444)

@Composable
private fun TrendsCard(
    title: String,
    subtitle: String? = null,
    content: @Composable () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            // Callers that pass no subtitle get just the title and the body.
            if (subtitle != null) {
                Text(
                    subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The body is placed in the same Column as the title, so its rows share the 6dp
            // spacing.
            content()
        }
    }
}
