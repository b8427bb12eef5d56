package com.selvivia.forcescore.compose.forcelist

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.SelectionInterface
import com.selvivia.forcesmodels.SubdivisionInterface
import com.selvivia.forcesmodels.warhammerageofsigmar4e.WAOS4eSelection

/**
 * The WAoS-4e lore rows of a subdivision: one row per selection that carries spell or prayer
 * abilities, with the number of each. A tap hands the selection to [onSelectionSelected].
 * Subdivisions of other game systems have no such selections and render nothing.
 */
@Composable
fun SharedWAOS4eSubdivisionSections(
    subdivision: SubdivisionInterface,
    selectedUnit: GenericUnit?,
    onUnitSelected: (GenericUnit) -> Unit,
    settingsRepository: SettingsRepository?,
    isPro: Boolean,
    unitThumbnailShape: Shape?,
    onSelectionSelected: ((SelectionInterface) -> Unit)?,
) {
    val lores = subdivision.selections.filterIsInstance<WAOS4eSelection>()
        .filter { it.spellAbilities.isNotEmpty() || it.prayerAbilities.isNotEmpty() }
    if (lores.isEmpty()) return
    Column(modifier = Modifier.fillMaxWidth()) {
        lores.forEach { lore ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = onSelectionSelected != null) { onSelectionSelected?.invoke(lore) }
                    .padding(horizontal = 16.dp, vertical = 8.dp)
            ) {
                Text(lore.name, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold)
                Text(
                    listOfNotNull(
                        lore.spellAbilities.size.takeIf { it > 0 }?.let { "$it spells" },
                        lore.prayerAbilities.size.takeIf { it > 0 }?.let { "$it prayers" },
                    ).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
