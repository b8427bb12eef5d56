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
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.compose.thumbnails.SharedUnitThumbnailView
import com.selvivia.forcescore.settings.ThumbnailSize
import com.selvivia.forcescore.meta.models.UnitEdgeDTO
import com.selvivia.forcescore.thumbnails.UnitThumbnail
import com.selvivia.forcesmodels.AppCopy

/** Card listing the first [topN] unit pairings, each with both units' thumbnails and how many armies share them. */
@Composable
fun SharedTopSynergiesCard(
    edges: List<UnitEdgeDTO>,
    modifier: Modifier = Modifier,
    topN: Int = 15,
    title: String = "STRONGEST PAIRINGS",
    thumbnails: Map<String, UnitThumbnail> = emptyMap(),
    badgeShape: Shape? = null
) {
    if (edges.isEmpty()) return
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelSmall
            )
            // Shown in the order the caller supplies.
            edges.take(topN).forEach { edge ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    SharedUnitThumbnailView(
                        thumbnailData = thumbnails[edge.unitA]?.thumbnailData,
                        name = edge.unitA,
                        thumbnailSize = ThumbnailSize.Small,
                        shape = badgeShape
                    )
                    SharedUnitThumbnailView(
                        thumbnailData = thumbnails[edge.unitB]?.thumbnailData,
                        name = edge.unitB,
                        thumbnailSize = ThumbnailSize.Small,
                        shape = badgeShape
                    )
                    Text(
                        text = "${edge.unitA} + ${edge.unitB}",
                        modifier = Modifier.weight(1f),
                        maxLines = 2,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Text(
                        text = AppCopy.unitGraphSharedArmies(edge.cooccurrence),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
    }
}
