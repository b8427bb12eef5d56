/*
 * Three Compose labels draw a cost value as a small rounded pill, in decreasing emphasis. The
 * primary pill fills the secondary colour and the secondary pill only outlines it, both 20dp tall.
 * Both ask CostDisplay for a short label from the optional cost name and add it after the cost
 * when one comes back. The tertiary pill is a bare Text on the primary container colour, with no
 * name or fixed height.
 */
package com.selvivia.forcescore.compose.forcelist

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selvivia.forcesmodels.cost.CostDisplay

@Composable
fun SharedPrimaryCostPill(
    cost: String,
    foregroundColor: Color = MaterialTheme.colorScheme.onSecondary,
    backgroundColor: Color = MaterialTheme.colorScheme.secondary,
    modifier: Modifier = Modifier,
    costName: String? = null
) {
    // A null result leaves the cost shown alone, so a missing or unknown name just drops the
    // suffix.
    val costDisplayName = CostDisplay.shortLabel(costName)

    // The 100px corner radius is larger than half the 20dp height at usual densities, so the ends
    // become semicircles.
    Row(
        modifier = modifier
            .background(color = backgroundColor, shape = RoundedCornerShape(100f))
            .height(20.dp)
            .padding(horizontal = 4.5.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // For example, cost "12" with label L shows as "12 L", with a single space between them.
        val display = if (costDisplayName != null) "$cost $costDisplayName" else cost
        Text(
            display,
            modifier = Modifier.padding(horizontal = 1.dp),
            color = foregroundColor,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Visible,
            style = MaterialTheme.typography.labelMedium
        )
    }
}

@Composable
fun SharedSecondaryCostPill(
    cost: String,
    modifier: Modifier = Modifier,
    costName: String? = null
) {
    val costDisplayName = CostDisplay.shortLabel(costName)

    // The secondary pill is only a 1dp border, with the same 20dp height and padding as the
    // primary one, so the two line up.
    Row(
        modifier = modifier
            .border(width = 1.dp, color = MaterialTheme.colorScheme.secondary, shape = RoundedCornerShape(100f))
            .height(20.dp)
            .padding(horizontal = 4.5.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        val display = if (costDisplayName != null) "$cost $costDisplayName" else cost
        Text(
            display,
            modifier = Modifier.padding(horizontal = 1.dp),
            color = MaterialTheme.colorScheme.secondary,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelMedium
        )
    }
}

/**
 * This pill has no cost name, no fixed height and smaller labelSmall text.
 */
@Composable
fun SharedTertiaryCostPill(cost: String, modifier: Modifier = Modifier) {
    Text(
        cost,
        modifier = modifier
            .padding(horizontal = 2.dp)
            .background(MaterialTheme.colorScheme.primaryContainer, RoundedCornerShape(100f))
            .padding(horizontal = 4.5.dp),
        color = MaterialTheme.colorScheme.onPrimaryContainer,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.labelSmall
    )
}
