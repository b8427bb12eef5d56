/*
 * Draws one row in a lazy list of scoring source groups: the group's name in semibold, then one
 * dimmed, single-line entry for each source that the supplied lookup returns for that group.
 * Tapping anywhere on the row calls the pick callback with that group. The row finds its group by
 * index, so the index must fall within the items list the object was built with.
 */
package com.selvivia.forcescore.compose.games.scoring

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.selvivia.forcesmodels.AppCopy
import com.selvivia.forcesmodels.scoring.ScoringSource
import com.selvivia.forcesmodels.scoring.ScoringSourceGroup

internal class GroupPickerItem(
    private val items: List<ScoringSourceGroup>,
    private val onPick: (ScoringSourceGroup) -> Unit,
    private val sourcesOf: (ScoringSourceGroup) -> List<ScoringSource>
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Throws IndexOutOfBoundsException when index is outside items, so items must match the
        // item count given to the lazy list.
        val group = items[index]
        // Keyed on both the callback and the group, so the same handler is kept across
        // recompositions until either one changes.
        val pick = remember(onPick, group) { GroupPickAction(onPick, group) }
        Column(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = pick)
                .padding(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(group.name, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
            // Member lines follow the lookup's order. A source with no fixed points shows 0, and
            // an empty list leaves only the name.
            sourcesOf(group).forEach { member ->
                Text(
                    AppCopy.gamesScoreGroupMemberLine(member.name, member.fixedPoints ?: 0),
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
