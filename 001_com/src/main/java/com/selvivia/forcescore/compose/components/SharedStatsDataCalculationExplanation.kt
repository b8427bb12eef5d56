/*
 * Lays out a fixed heading and a shared list of paragraphs in one padded, full-width column, which
 * sets the spacing between them.
 */
package com.selvivia.forcescore.compose.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.selvivia.forcesmodels.AppCopy

/**
 * The "How is this data calculated?" explanation: a title followed by the
 * paragraphs from [AppCopy.statsDataCalculationParagraphs].
 */
@Composable
fun SharedStatsDataCalculationExplanation(
    modifier: Modifier = Modifier
) {
    // The caller's modifier comes first, so the full width and the 24 by 8 dp inset are applied
    // after it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The heading is a literal here, not from AppCopy.
        Text(
            text = "How is this data calculated?",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold
        )
        // An empty list leaves only the heading, and spacedBy puts 12 dp only between children,
        // never after the last.
        AppCopy.statsDataCalculationParagraphs.forEach { paragraph ->
            Text(
                text = paragraph,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
