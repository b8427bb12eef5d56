package com.selvivia.forcescore.compose.unitdetail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// ── Weapons ────────────────────────────────────────────────────────────────

@Composable
private fun LazyItemScope.weaponsHeaderItem() {
    Text(
        "Weapons",
        Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 4.dp),
        color      = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold,
        style      = MaterialTheme.typography.labelLarge,
    )
}

@Composable
private fun LazyItemScope.weaponsColumnHeaderItem() {
    // Weights sum to 1.0 (0.45 + 0.2 + 0.15 + 0.2), so each column takes that share of the width
    // left after the 8.dp side padding. Changing one weight shifts every other column.
    Row(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.primaryContainer)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
    ) {
        // The name column is left-aligned in titleSmall. The stat columns below are centred
        // labelSmall SemiBold.
        Text(
            "Weapon",
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            modifier = Modifier.weight(0.45f)
        )
        Text(
            "Range",
            style = MaterialTheme.typography.labelSmall,
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(0.2f)
        )

        Text(
            "S",
            style = MaterialTheme.typography.labelSmall,
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(0.15f)
        )

        Text(
            "Type",
            style = MaterialTheme.typography.labelSmall,
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(0.2f)
        )
    }
}

@Composable
private fun LazyItemScope.weaponsDividerItem() {
    // Unlike the section dividers, this one is inset on both sides.
    HorizontalDivider(
        Modifier.padding(horizontal = 16.dp),
        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f)
    )
}

/**
 * Start-only inset, so the line runs to the right edge. The 0.15 alpha makes it lighter than the
 * 0.25 dividers.
 */
@Composable
private fun LazyItemScope.firstSectionFaintDividerItem() {
    HorizontalDivider(
        Modifier.padding(start = 16.dp),
        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.15f)
    )
}

@Composable
private fun LazyItemScope.firstSectionDividerItem() {
    HorizontalDivider(
        Modifier.padding(start = 16.dp),
        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f)
    )
}

@Composable
private fun LazyItemScope.secondSectionFaintDividerItem() {
    HorizontalDivider(
        Modifier.padding(start = 16.dp),
        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.15f)
    )
}

@Composable
private fun LazyItemScope.secondSectionDividerItem() {
    HorizontalDivider(
        Modifier.padding(start = 16.dp),
        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f)
    )
}
