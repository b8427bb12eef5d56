/*
 * Draws a read-only score card for each player from a scoring session and a map of precomputed
 * results keyed by player id. Nothing is scored here; the code only filters and formats.
 * SharedScoreCard walks session.players in order and looks up each player's result. It then lays
 * out a header row, one row per category, a totals row, and optional cap-note and per-round
 * sections. NumberCell gives every numeric cell the same fixed 64 dp right-aligned width, so
 * values line up under the Earned/Counted/Max headers.
 */
package com.selvivia.forcescore.compose.games.scoring

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.selvivia.forcesmodels.AppCopy
import com.selvivia.forcesmodels.scoring.AppliedCap
import com.selvivia.forcesmodels.scoring.RoundBreakdown
import com.selvivia.forcesmodels.scoring.ScoreResult
import com.selvivia.forcesmodels.scoring.ScoringSession

/**
 * Renders a compact score card for every player in [session] using the pre-computed
 * [results]. Each player section shows per-category Earned/Counted/Max columns,
 * a totals row, applied cap notes, and a "By round" breakdown.
 */
@Composable
@Suppress("LongMethod", "NestedBlockDepth")
public fun SharedScoreCard(
    session: ScoringSession,
    results: Map<String, ScoreResult>,
    modifier: Modifier = Modifier,
) {
    // A muted tone, onSurface at 60% alpha, shared by the column headers, the Max values and the
    // section labels so they read as secondary to the scores.
    val muted = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
    androidx.compose.foundation.layout.Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Cards follow the order of session.players, not the map's order. A player with no entry
        // in results returns from this lambda only, so that player gets no card and the loop moves
        // on to the next.
        session.players.forEach { player ->
            val result = results[player.id] ?: return@forEach
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
            ) {
                androidx.compose.foundation.layout.Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(
                        player.name,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Row(verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
                        // This empty weighted Text takes the same flexible space as the category
                        // names below, pushing the three 64 dp headers over the numeric columns.
                        Text("", modifier = Modifier.weight(1f))
                        listOf("Earned", "Counted", "Max").forEach { header ->
                            Text(
                                header,
                                modifier = Modifier.width(64.dp),
                                textAlign = TextAlign.End,
                                color = muted,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                    result.categories.forEach { category ->
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                            Text(
                                category.name,
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.bodyMedium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // Each category row fills the three fixed slots in header order:
                            // earned, counted after caps, then maximum.
                            NumberCell(category.earned.toString())
                            // Counted turns tertiary only when caps cut this category. For
                            // example, earned 12 with removedByCaps 2 and counted 10 shows 10
                            // highlighted, which matches the tertiary cap notes further down.
                            NumberCell(
                                category.counted.toString(),
                                color = if (category.removedByCaps > 0) MaterialTheme.colorScheme.tertiary else MaterialTheme.colorScheme.onSurface,
                            )
                            // A null maximum is shown as a dash instead of a number; the total row
                            // below does the same.
                            NumberCell(category.maximum?.toString() ?: "–", color = muted)
                        }
                    }
                    HorizontalDivider(color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f))
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                        Text(
                            "Total",
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.SemiBold,
                        )
                        NumberCell(result.earnedScore.toString())
                        // The Counted slot of the total row shows finalScore, bold and in the
                        // primary colour, so the figure that counts stands out from earned and
                        // maximum.
                        NumberCell(result.finalScore.toString(), color = MaterialTheme.colorScheme.primary, bold = true)
                        NumberCell(result.maximumScore?.toString() ?: "–", color = muted)
                    }
                    // Only caps that actually removed points are listed. If none did, the "Caps
                    // applied" heading is left out as well.
                    val activeCaps = result.appliedCaps.filter { it.removed > 0 }
                    if (activeCaps.isNotEmpty()) {
                        Text("Caps applied", color = muted, style = MaterialTheme.typography.labelSmall)
                        activeCaps.forEach { cap: AppliedCap ->
                            Text(
                                AppCopy.gamesScoreCapNote(cap.label, cap.removed),
                                color = MaterialTheme.colorScheme.tertiary,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                    // A round is hidden only when both counted and earned are zero. A round with
                    // earned 3 and counted 0 still appears and shows 0.
                    val rounds = result.rounds.filter { it.counted != 0 || it.earned != 0 }
                    if (rounds.isNotEmpty()) {
                        Text("By round", color = muted, style = MaterialTheme.typography.labelSmall)
                        rounds.forEach { round: RoundBreakdown ->
                            Row(verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
                                // A round with a null number is labelled "Other". Otherwise the
                                // label combines the session's configured round term with the
                                // round number through AppCopy.
                                val label =
                                    round.round?.let {
                                        AppCopy.gamesScoreRoundLabel(
                                            session.configuration.terminology.roundLabel,
                                            it,
                                        )
                                    } ?: "Other"
                                Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                                // Per-round lines show only the counted value. Because the label
                                // takes all the weighted space, this single 64 dp cell sits in the
                                // card's rightmost slot.
                                Text(round.counted.toString(), modifier = Modifier.width(64.dp), textAlign = TextAlign.End, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shared numeric cell. Its 64 dp width must match the header cells for the columns to align, and
 * its colour and weight default to plain onSurface text.
 */
@Composable
private fun NumberCell(
    text: String,
    color: androidx.compose.ui.graphics.Color = MaterialTheme.colorScheme.onSurface,
    bold: Boolean = false,
) {
    Text(
        text,
        modifier = Modifier.width(64.dp),
        textAlign = TextAlign.End,
        color = color,
        fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
        style = MaterialTheme.typography.bodyMedium,
    )
}
