/*
 * Shows one weapon's metadata as small rounded chips that wrap across rows. In order, the chips
 * are an optional melee or ranged icon, a range chip, up to three ability chips and a plain "+N
 * more" count. Everything is read from the WeaponMetadata passed in, and no state is kept between
 * recompositions. Chips sit 6 dp apart both across and down.
 */
package com.selvivia.forcescore.compose.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.selvivia.forcescore.helpers.WeaponMetadata

import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.icons8_fist
import forces.forcescore.generated.resources.icons8_gun

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

@Composable
fun SharedWeaponMetadataView(
    metadata: WeaponMetadata,
    modifier: Modifier = Modifier,
    showWeaponTypeIcon: Boolean = true,
) {
    // With the icon, a range, three abilities and the overflow count there are six items, so the
    // cap of five per row pushes the "+N more" text onto a second row.
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        maxItemsInEachRow = 5,
    ) {
        if (showWeaponTypeIcon) {
            // isMelee true picks the fist icon and false picks the gun icon. weaponTypeLabel
            // becomes the content description, so screen readers hear the type instead of an
            // unlabeled image.
            val weaponIcon: DrawableResource = if (metadata.isMelee) Res.drawable.icons8_fist else Res.drawable.icons8_gun
            Surface(
                shape = RoundedCornerShape(6.dp),
                color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.7f),
            ) {
                Icon(
                    painter = painterResource(weaponIcon),
                    contentDescription = metadata.weaponTypeLabel,
                    modifier = Modifier
                        .padding(horizontal = 8.dp, vertical = 4.dp)
                        .size(14.dp),
                    tint = MaterialTheme.colorScheme.onPrimaryContainer,
                )
            }
        }

        // A null, empty or whitespace-only range adds no chip at all, so no empty pill appears.
        metadata.range
            ?.takeIf { it.isNotBlank() }
            ?.let { range ->
                Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = MaterialTheme.colorScheme.secondaryContainer,
                ) {
                    Text(
                        text = range,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        color = MaterialTheme.colorScheme.onSecondaryContainer,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }

        // Only the first three abilities get chips. Each is limited to one line and ellipsized, so
        // a long name does not make its chip taller than the others.
        metadata.abilities.take(3).forEach { ability ->
            Surface(
                shape = RoundedCornerShape(6.dp),
                color = MaterialTheme.colorScheme.tertiaryContainer.copy(alpha = 0.6f),
            ) {
                Text(
                    text = ability,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.onTertiaryContainer,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }

        // The count covers the abilities that got no chip: five abilities show three chips and "+2
        // more". It has no Surface, so it is centered vertically to line up with the padded chips.
        if (metadata.abilities.size > 3) {
            Text(
                text = "+${metadata.abilities.size - 3} more",
                modifier = Modifier
                    .padding(horizontal = 0.dp, vertical = 4.dp)
                    .align(Alignment.CenterVertically),
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
