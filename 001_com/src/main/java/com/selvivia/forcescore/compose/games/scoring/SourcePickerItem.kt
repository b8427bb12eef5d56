/*
 * Renders one entry in a lazy list of scoring sources: the class is itself composable item content
 * that looks up the source at the given index and shows its name, an optional points label and an
 * optional faded markdown description, and reports a tap anywhere on the entry through the pick
 * callback.
 */
package com.selvivia.forcescore.compose.games.scoring

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selvivia.forcescore.compose.components.SharedMarkdownText
import com.selvivia.forcesmodels.AppCopy
import com.selvivia.forcesmodels.scoring.ScoringSource

private class SourcePickerItem(
    private val items: List<ScoringSource>,
    private val onPick: (ScoringSource) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie in 0 until items.size, or this lookup throws.
        val item = items[index]
        // Because clickable comes before padding, the tappable area includes the vertical padding.
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp),
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onPick(item) }
                .padding(vertical = 8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight 1f gives the name all leftover width, so the points label sits at the
                // row's end.
                Text(
                    text = item.name,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f),
                )
                // Sources with null fixedPoints show no label.
                item.fixedPoints?.let {
                    Text(
                        text = AppCopy.gamesScoreDeltaLabel(it),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
            // When present, the description is drawn at 60% alpha of onSurface.
            item.description?.let {
                SharedMarkdownText(
                    markdown = it,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    interactive = false,
                )
            }
        }
    }
}
