/*
 * Renders a stack of competitive-statistics cards for a faction from optional tournament DTOs.
 * SharedFactionCompetitiveSections is the only public entry point: it passes each present input to
 * a private card composable in a fixed order. Each card trims its list and returns without drawing
 * when nothing is left; otherwise it wraps its rows in CompetitiveCard, which supplies the shared
 * surface, title and optional subtitle. DeltaRow formats signed point changes for the inclusion
 * and monthly-trend cards, and two fixed colors mark positive and negative results there and in
 * the synergy labels.
 */
package com.selvivia.forcescore.compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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

import com.selvivia.forcescore.tournaments.models.BCPFactionStatDTO
import com.selvivia.forcescore.tournaments.models.BCPPointsAllocationDTO
import com.selvivia.forcescore.tournaments.models.BCPSynergyValidationDTO
import com.selvivia.forcescore.tournaments.models.BCPSynergyValidationPairDTO
import com.selvivia.forcescore.tournaments.models.BCPTopSelectionGroup
import com.selvivia.forcescore.tournaments.models.BCPUnitInclusionQuadrantDTO
import com.selvivia.forcescore.tournaments.models.BCPUnitMonthlyTrendsDTO
import com.selvivia.forcesmodels.AppCopy

import java.util.Locale

import kotlin.math.abs
import kotlin.math.roundToInt

@Composable
fun SharedFactionCompetitiveSections(
    inclusion: BCPUnitInclusionQuadrantDTO?,
    pointsAllocation: BCPPointsAllocationDTO?,
    trends: BCPUnitMonthlyTrendsDTO?,
    modifier: Modifier = Modifier,
    factionRecord: BCPFactionStatDTO? = null,
    totalTournamentPlayers: Int = 0,
    topSelections: List<BCPTopSelectionGroup> = emptyList(),
    synergyValidation: BCPSynergyValidationDTO? = null
) {
    // Render nothing at all when no section has data.
    if (inclusion == null && pointsAllocation == null && trends == null && factionRecord == null &&
        topSelections.isEmpty() && synergyValidation == null
    ) return
    // The gate above checks only for null or empty inputs, so a present DTO whose lists are empty
    // still reaches this Column; its card then returns early and draws nothing. Cards appear top
    // to bottom in the order of the calls below.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = modifier.fillMaxWidth()) {
        factionRecord?.let { TournamentRecordCard(it, totalTournamentPlayers) }
        // Each group gets its own card. The faction name for the subtitle comes from
        // factionRecord, so the top-selection cards have no subtitle when no record is passed.
        topSelections.forEach { TopSelectionsCard(it, factionRecord?.factionName) }
        inclusion?.let { OverratedUnderratedCard(it) }
        trends?.let { MonthlyTrendsCard(it) }
        pointsAllocation?.let { PointsAllocationCard(it) }
        synergyValidation?.let { SynergyValidationCard(it) }
    }
}

@Composable
private fun TournamentRecordCard(record: BCPFactionStatDTO, totalPlayers: Int) {
    // Three tiles share the row equally through weight(1f). totalPlayers is used only here, in the
    // Players detail line.
    CompetitiveCard("TOURNAMENT PERFORMANCE", "Independently sourced from tournament results, not from reported army lists") {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            RecordTile("Podiums", record.podiums.toString(), AppCopy.metaTournamentWinsDetail(record.wins), Modifier.weight(1f))
            RecordTile("Players", record.playerCount.toString(), AppCopy.metaTournamentPlayersDetail(totalPlayers), Modifier.weight(1f))
            // The representation share is rounded to a whole percent, so 12.5 shows as "13%".
            RecordTile("Field share", "${record.representationPercent.roundToInt()}%", "of all placements", Modifier.weight(1f))
        }
    }
}

@Composable
private fun RecordTile(label: String, value: String, detail: String, modifier: Modifier = Modifier) {
    // The tile background is surfaceVariant at 40% alpha, which keeps tiles lighter than the card
    // surface that holds them.
    Surface(color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f), shape = RoundedCornerShape(10.dp), modifier = modifier) {
        Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Locale.ROOT makes the uppercase label independent of the device locale, so letters
            // such as "i" do not change under Turkish rules.
            Text(
                label.uppercase(Locale.ROOT),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
            Text(
                value,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                detail,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

@Composable
private fun TopSelectionsCard(group: BCPTopSelectionGroup, factionName: String?) {
    // At most eight selections are shown, and a group with none draws no card at all.
    val rows = group.selections.take(8)
    if (rows.isEmpty()) return
    CompetitiveCard(
        title = AppCopy.metaTopSelectionsTitle(group.field),
        subtitle = factionName?.let { AppCopy.metaTopSelectionsSubtitle(it) }
    ) {
        // Scale bars to the top podium count within the list so the column of ranks gives a quick visual read.
        val max = rows.first().podiumCount.takeIf { it > 0 } ?: 1
        // The bar scale (max) comes from the first row, so bars are relative to it. If that first
        // count is zero, the divisor falls back to 1 to avoid dividing by zero.
        rows.forEach { selection ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                Text(selection.value, modifier = Modifier.weight(1f), maxLines = 2, style = MaterialTheme.typography.bodyMedium)
                Box(modifier = Modifier.width(64.dp).height(10.dp).background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f), RoundedCornerShape(50))) {
                    // Worked example: with a first row of 6 podiums, a row with 3 gives a fraction
                    // of 0.5, which fills 32dp of the 64dp track. Any row larger than the first is
                    // capped at full width by coerceIn.
                    val frac = (selection.podiumCount.toFloat() / max).coerceIn(0f, 1f)
                    Box(modifier = Modifier.fillMaxWidth(frac).height(10.dp).background(MaterialTheme.colorScheme.primary, RoundedCornerShape(50)))
                }
                // The fixed 104dp width for the count label keeps the bar tracks lined up in one
                // column across rows, whatever the label length.
                Text(
                    AppCopy.metaPodiumCountLabel(selection.podiumCount, selection.wins),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.width(104.dp), style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}

@Composable
private fun SynergyValidationCard(data: BCPSynergyValidationDTO) {
    // Up to five pairs are taken from each list. The card is skipped only when both lists are
    // empty, whatever the validation counts say.
    val pairs = data.bestValidating.take(5)
    val cautious = data.worstValidating.take(5)
    if (pairs.isEmpty() && cautious.isEmpty()) return
    CompetitiveCard(
        "SYNERGY VALIDATION",
        AppCopy.metaSynergyValidationSubtitle(
            data.pairsValidated, data.totalPairsChecked, data.totalTournamentPlacementsConsidered
        )
    ) {
        if (pairs.isNotEmpty()) {
            // The group labels reuse the positive and negative delta colors, so the synergy groups
            // match the DeltaRow signs elsewhere.
            SynergyGroupLabel("Strongest in tournament play", positiveDelta)
            pairs.forEach { pair -> SynergyPairRow(pair) }
        }
        if (cautious.isNotEmpty()) {
            SynergyGroupLabel("Tournament data doesn't back these up", negativeDelta)
            cautious.forEach { pair -> SynergyPairRow(pair) }
        }
    }
}

@Composable
private fun SynergyGroupLabel(text: String, color: Color) {
    Text(text, color = color, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 6.dp), style = MaterialTheme.typography.labelSmall)
}

@Composable
private fun SynergyPairRow(pair: BCPSynergyValidationPairDTO) {
    Column(verticalArrangement = Arrangement.spacedBy(1.dp), modifier = Modifier.fillMaxWidth()) {
        Text(
            AppCopy.metaSynergyPairLabel(pair.unit, pair.partner),
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 2
        )
        // Conditional and baseline are fractions turned into whole percents; for example, 0.376
        // becomes 37.6 and rounds to 38.
        Text(
            AppCopy.metaSynergyPairDetail(
                (pair.tournamentConditional * 100).roundToInt(),
                (pair.tournamentBaseline * 100).roundToInt(),
                pair.sampleSize
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

@Composable
private fun OverratedUnderratedCard(data: BCPUnitInclusionQuadrantDTO) {
    // Units are sorted by delta, highest first, so the head of the list holds the largest gains
    // and the tail the largest drops.
    val sorted = data.units.sortedByDescending { it.deltaPercent }
    if (sorted.isEmpty()) return
    // Worked example: with deltas 9, 4, 1, -2, -7, the top five filtered to positive values give
    // 9, 4, 1. The last five filtered to negative values and reversed give -7, -2, so the largest
    // drop is listed first. A unit with a delta of exactly zero lands in neither list.
    val underrated = sorted.take(5).filter { it.deltaPercent > 0 }
    val overrated = sorted.takeLast(5).filter { it.deltaPercent < 0 }.reversed()
    // If every delta is zero, both lists are empty and no card is drawn.
    if (underrated.isEmpty() && overrated.isEmpty()) return
    CompetitiveCard("WINNERS TAKE THESE", "Top ${data.topQuartileLists} finishes vs. all ${data.totalLists} lists") {
        underrated.forEach { DeltaRow(it.canonicalUnitID, it.topQuartilePercent, it.deltaPercent) }
        if (overrated.isNotEmpty()) {
            Text("Less common among winners", fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(top = 6.dp), style = MaterialTheme.typography.labelSmall)
            overrated.forEach { DeltaRow(it.canonicalUnitID, it.topQuartilePercent, it.deltaPercent) }
        }
    }
}

@Composable
private fun MonthlyTrendsCard(data: BCPUnitMonthlyTrendsDTO) {
    if (data.winners.isEmpty() && data.losers.isEmpty()) return
    // The months subtitle appears only when both months are present, shown as "previous → latest".
    // Otherwise it is null and CompetitiveCard omits the line.
    val months = listOfNotNull(data.previousMonth, data.latestMonth).takeIf { it.size == 2 }
    CompetitiveCard("RISING & FALLING", months?.joinToString(" → ")) {
        // Up to five winners and then up to five losers are shown, with no heading between them.
        // DeltaRow's sign and color are what tell the two apart.
        data.winners.take(5).forEach { DeltaRow(it.canonicalUnitID, it.currentPercent, it.deltaPercent) }
        data.losers.take(5).forEach { DeltaRow(it.canonicalUnitID, it.currentPercent, it.deltaPercent) }
    }
}

@Composable
private fun PointsAllocationCard(data: BCPPointsAllocationDTO) {
    // Sort by allocation, highest first.
    val categories = data.categories.sortedByDescending { it.averagePercentOfListPoints }
    // After sorting, an empty category list draws no card.
    if (categories.isEmpty()) return
    CompetitiveCard("POINTS ALLOCATION", "Average across ${data.totalListsConsidered} lists") {
        // Scale each fill bar to the top allocation so the dominant slice reads as full width and the rest scale relative to it.
        val max = categories.first().averagePercentOfListPoints.takeIf { it > 0 } ?: 1.0
        categories.forEach { category ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                Text(category.category, modifier = Modifier.width(110.dp), maxLines = 1, style = MaterialTheme.typography.bodySmall)
                Box(modifier = Modifier.weight(1f).height(10.dp).background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f), RoundedCornerShape(50))) {
                    // Worked example: with a top allocation of 40.0, a category at 10.0 fills a
                    // quarter of its track. If the top value is not positive, the divisor is 1.0,
                    // and coerceIn clamps any negative fraction to an empty bar.
                    val frac = (category.averagePercentOfListPoints / max).toFloat().coerceIn(0f, 1f)
                    Box(modifier = Modifier.fillMaxWidth(frac).height(10.dp).background(MaterialTheme.colorScheme.primary, RoundedCornerShape(50)))
                }
                // The percentage label is rounded independently of the bar, so 24.6 shows as
                // "25%".
                Text("${category.averagePercentOfListPoints.roundToInt()}%", fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
            }
        }
        // Show pts-per-model (and models-per-list) only when the data includes them.
        data.averagePointsPerModel?.let { ppm ->
            val tail = data.averageModelsPerList?.let { " · ${it.roundToInt()} models per list" } ?: ""
            // Worked example: ppm 18.6 with 42.3 models gives "≈ 19 pts per model · 42 models per
            // list". Without a models value, the tail is an empty string and only the first part
            // shows.
            Text("≈ ${ppm.roundToInt()} pts per model$tail", color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(top = 4.dp), style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun DeltaRow(unit: String, percent: Double, delta: Double) {
    // A delta of exactly zero counts as positive, so it renders as "+0 pts" in the positive color.
    val positive = delta >= 0
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
        Text(unit, modifier = Modifier.weight(1f), maxLines = 1, style = MaterialTheme.typography.bodyMedium)
        Text("${percent.roundToInt()}%", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        // The sign is chosen here and the magnitude comes from abs, so a delta of -3.6 renders as
        // "−4 pts" with a typographic minus. A delta of -0.4 renders as "−0 pts" in the negative
        // color.
        Text("${if (positive) "+" else "−"}${abs(delta).roundToInt()} pts", color = if (positive) positiveDelta else negativeDelta, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * These colors are fixed rather than taken from MaterialTheme, so they stay the same in every
 * theme. They are used by DeltaRow and SynergyGroupLabel.
 */
private val positiveDelta = Color(0xFF10B981)
private val negativeDelta = Color(0xFFEF4444)

@Composable
private fun CompetitiveCard(title: String, subtitle: String? = null, content: @Composable () -> Unit) {
    // Every card fills the width and sits on the theme surface with 1dp tonal elevation,
    // separating it from the 8dp-spaced siblings in the outer Column.
    Surface(color = MaterialTheme.colorScheme.surface, shape = RoundedCornerShape(12.dp), tonalElevation = 1.dp, modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelSmall)
            // A null subtitle draws no line at all; the top-selection and trend cards pass null
            // when their optional data is missing.
            subtitle?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
            // The content is drawn inside the same Column as the title, so its rows inherit the
            // 6dp spacing.
            content()
        }
    }
}
