/*
 * Renders a per-faction synergy tab. It shows a faction chip row and an armies-analyzed note.
 * Below them comes a loading spinner, a retry surface or an empty note, or else a pairings card
 * plus an archetype card. SharedSynergiesTab keeps no state of its own: the caller passes the
 * factions, the selection, the data and the load flags, and gets faction taps, retries and
 * explanation requests back through callbacks. The checks run in a fixed order inside one Column,
 * and each return@Column ends the layout at the first state that applies.
 */
package com.selvivia.forcescore.compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.meta.models.MetaArchetype
import com.selvivia.forcescore.meta.models.UnitEdgeDTO
import com.selvivia.forcescore.thumbnails.UnitThumbnail
import com.selvivia.forcesmodels.AppCopy
import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.symbol_share_24
import kotlin.text.substringAfterLast

/**
 * Because every value comes in as an argument, the tab redraws from scratch when any of them
 * changes. The explainer, chip row and count line are drawn before the loading and error checks,
 * so they stay visible while a faction loads or fails.
 */
@Composable
fun SharedSynergiesTab(
    factions: List<String>,
    selectedFaction: String?,
    pairings: List<UnitEdgeDTO>,
    archetypes: List<MetaArchetype>,
    armiesAnalyzed: Int,
    isLoading: Boolean,
    errorMessage: String?,
    onSelectFaction: (String) -> Unit,
    onRetry: () -> Unit,
    onShowCalculationExplanation: () -> Unit,
    modifier: Modifier = Modifier,
    thumbnails: Map<String, UnitThumbnail> = emptyMap(),
    badgeShape: Shape = CircleShape
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // No factions at all.
        if (factions.isEmpty()) {
            EmptyNote(AppCopy.metaSynergiesEmpty)
            // Returning here also skips the explainer and the chip row, because with no factions
            // there is nothing to choose.
            return@Column
        }

        SharedExplainerAffordance(
            label = "How is this data calculated?",
            onClick = onShowCalculationExplanation
        )

        FactionChips(
            factions = factions,
            selected = selectedFaction,
            onSelect = onSelectFaction
        )

        // A zero or negative count hides this line. Counts under 50 are not shown exactly: 30
        // reads "From < 50 armies", while 50 reads "From 50 armies".
        if (armiesAnalyzed > 0) {
            Text(
                text = if (armiesAnalyzed < 50) "From < 50 armies" else "From $armiesAnalyzed armies",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(horizontal = 16.dp)
            )
        }

        // Loading is checked before error and data, and the spinner is the last item drawn. So
        // pairings passed in alongside a true isLoading are not shown while the load runs.
        if (isLoading) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(32.dp),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
            return@Column
        }

        // This is reached only when isLoading is false. The whole surface is clickable and calls
        // onRetry, and the return keeps both cards out of the error state.
        if (errorMessage != null) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp)
                    .clickable { onRetry() },
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.surface,
                tonalElevation = 1.dp
            ) {
            }
            return@Column
        }

        // Faction picked but no data. Distinct from the
        // loading / error / chip-row states above.
        if (pairings.isEmpty() && archetypes.isEmpty()) {
            EmptyNote(AppCopy.metaSynergiesFactionEmpty)
            return@Column
        }

        // Only the top 15 pairings are shown.
        SharedTopSynergiesCard(
            edges = pairings,
            modifier = Modifier.padding(horizontal = 12.dp),
            topN = 15,
            title = "STRONGEST PAIRINGS",
            thumbnails = thumbnails,
            badgeShape = badgeShape
        )
        // This card draws nothing when archetypes is empty, so a faction that has pairings but no
        // archetypes shows only the pairings card.
        ArchetypesCard(
            archetypes = archetypes,
            modifier = Modifier.padding(horizontal = 12.dp)
        )
    }
}

/** Horizontal scrolling row of faction chips with the selected one highlighted. */
@Composable
private fun FactionChips(
    factions: List<String>,
    selected: String?,
    onSelect: (String) -> Unit
) {
    // The remembered scroll state keeps the row's position across recompositions, such as the one
    // a new selection causes.
    val scroll = rememberScrollState()
    val primary = MaterialTheme.colorScheme.primary
    Row(
        modifier = Modifier
            .horizontalScroll(scroll)
            .padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        factions.forEach { faction ->
            val isSelected = faction == selected
            // The label is the text after the last " - ", so "X - Y - Z" shows "Z", and a name
            // without the separator shows in full. Highlighting and onSelect still use the full
            // string, so two factions with the same suffix look alike but stay distinct.
            val label = faction.substringAfterLast(" - ")
            // The background and border are applied before the final padding, so the pill fill and
            // outline surround the text with room to spare. RoundedCornerShape(50) rounds each
            // corner by half the chip's height. An unselected chip keeps a transparent border, so
            // selecting it doesn't change its size.
            Text(
                text = label,
                color = if (isSelected) primary else MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier
                    .clickable { onSelect(faction) }
                    .background(
                        color = if (isSelected) primary.copy(alpha = 0.15f) else Color.Transparent,
                        shape = RoundedCornerShape(50)
                    )
                    .border(
                        width = 1.dp,
                        color = if (isSelected) primary else Color.Transparent,
                        shape = RoundedCornerShape(50)
                    )
                    .padding(horizontal = 12.dp, vertical = 6.dp)
            )
        }
    }
}

/** Clusters of units that frequently appear together in a faction's
 *  armies. Each archetype's units wrap across multiple lines. */
@Composable
private fun ArchetypesCard(archetypes: List<MetaArchetype>, modifier: Modifier = Modifier) {
    // This guard stops an empty card frame from appearing; the caller reaches this point only when
    // pairings or archetypes has data.
    if (archetypes.isEmpty()) return
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                text = "COMMON LIST ARCHETYPES",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelSmall
            )
            Text(
                text = "Units that frequently appear together in this faction's armies",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            archetypes.forEach { archetype ->
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        text = archetype.name,
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold
                    )
                    // Unit names wrap onto new lines when they don't fit. Only horizontal spacing
                    // is set here, so each chip's bottom padding, applied outside its background,
                    // supplies the gap between wrapped lines.
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        archetype.units.forEach { unit ->
                            Text(
                                text = unit,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 1,
                                modifier = Modifier
                                    .padding(bottom = 6.dp)
                                    .background(
                                        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
                                        shape = RoundedCornerShape(50)
                                    )
                                    .padding(horizontal = 10.dp, vertical = 4.dp)
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun EmptyNote(state: AppCopy.EmptyState) {
    // Both empty cases, no factions and a faction with no data, share the share icon and differ
    // only in the copy passed in.
    SharedMetaEmptyState(
        icon = Res.drawable.symbol_share_24,
        state = state
    )
}
