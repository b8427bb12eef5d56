/*
 * Draws a horizontal bar chart with one row per entry of stats, in list order. Each row shows the
 * entry's name, a bar filled to its percentOfArmiesContaining fraction, and that fraction written
 * as a percentage with one decimal. Bar colours blend from the theme primary towards a 35%-alpha
 * copy of it, based on the row's position in the list.
 */
package com.selvivia.forcescore.compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.meta.models.UnitMetaStatDTO
import kotlin.math.roundToInt

@Composable
fun SharedMetaBarChart(
    stats: List<UnitMetaStatDTO>,
    modifier: Modifier = Modifier,
    labelWidth: Dp = 160.dp,
    barHeight: Dp = 16.dp,
    rowHeight: Dp = 24.dp,
) {
    val primary = MaterialTheme.colorScheme.primary
    val primaryLight = primary.copy(alpha = 0.35f)
    // The row count sets the denominator for the colour blend below.
    val total = stats.size

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        stats.forEachIndexed { index, stat ->
            val pct = stat.percentOfArmiesContaining
            // Bars fade from the primary colour towards a lighter tint down the list
            val t = if (total <= 1) 0f else index.toFloat() / (total - 1)
            // t runs from 0 for the first row to 1 for the last. With five rows, index 2 gives 2/4
            // = 0.5, halfway between the two colours. A single row would make total - 1 zero, so t
            // is set to 0 instead.
            val barColour = lerp(primary, primaryLight, t)

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(rowHeight),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stat.name,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.width(labelWidth),
                    textAlign = TextAlign.End,
                )

                // weight(1f) gives the bar whatever width is left after the fixed label width, the
                // 42dp value column and the 8dp gaps.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(barHeight),
                ) {
                    // The surfaceVariant track is drawn first so the coloured fill in the next Box
                    // sits on top of it.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(RoundedCornerShape(3.dp))
                            .background(MaterialTheme.colorScheme.surfaceVariant),
                    )
                    // The fill width is the fraction clamped to 0..1, so 1.3 fills the whole track
                    // and negative values draw nothing; the text label still uses the unclamped
                    // value.
                    Box(
                        modifier = Modifier
                            .fillMaxHeight()
                            .fillMaxWidth(pct.coerceIn(0f, 1f))
                            .clip(RoundedCornerShape(3.dp))
                            .background(barColour),
                    )
                }

                // pct is a fraction of 1. For 0.4567, times 1000 rounds to 457, and dividing by 10
                // gives 45 with remainder 7, so the label reads "45.7%".
                Text(
                    text = "${(pct * 1000).roundToInt() / 10}.${(pct * 1000).roundToInt() % 10}%",
                    style = MaterialTheme.typography.labelSmall,
                    color = primary,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.width(42.dp),
                    textAlign = TextAlign.End,
                )
            }
        }
    }
}
