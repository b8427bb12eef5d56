/*
 * Draws one card of the onboarding game list from a SupportedGame. The card keeps no state: the
 * caller owns selection and enabled, and receives taps through onClick.
 */
package com.selvivia.forcescore.compose.onboarding

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.selvivia.forcesmodels.viewmodels.SupportedGame

/**
 * One game system of the onboarding picker: its tint, name and edition line. A selected card is
 * outlined in the game's tint and checked; a disabled one ignores taps.
 */
@Composable
internal fun GameSystemCard(game: SupportedGame, isSelected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // The game's tintColor is turned into a Compose Color once, then reused by the border, the
    // circle and the check icon.
    val tint = Color(game.tintColor)
    OutlinedCard(
        onClick = onClick,
        enabled = enabled,
        border = BorderStroke(if (isSelected) 2.dp else 1.dp, if (isSelected) tint else MaterialTheme.colorScheme.outlineVariant),
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(Modifier.size(32.dp).background(tint, CircleShape))
            // weight(1f) gives the text column the width left over after the circle and the check
            // icon, so a long name wraps instead of pushing the icon off the card.
            Column(Modifier.weight(1f)) {
                Text(game.name, style = MaterialTheme.typography.titleMedium)
                Text(
                    listOfNotNull(game.edition, game.year, game.style).filter { it.isNotBlank() }.joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            if (isSelected) Icon(Icons.Filled.CheckCircle, contentDescription = "Selected", tint = tint)
        }
    }
}
