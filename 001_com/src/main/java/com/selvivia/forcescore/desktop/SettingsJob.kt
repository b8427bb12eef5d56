package com.selvivia.forcescore.desktop

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.compose.forcelist.SharedRosterList
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcescore.settings.SortOrderValues
import com.selvivia.forcescore.settings.ThumbnailAlignment
import com.selvivia.forcescore.settings.ThumbnailShape
import com.selvivia.forcescore.settings.ThumbnailSize
import com.selvivia.forcescore.settings.toComposeShape
import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.SelectionInterface
import com.selvivia.forcesmodels.SubdivisionInterface
import kotlinx.coroutines.flow.StateFlow

/*
 * The settings the program reads, shown and set through [SettingsRepository]. The project
 * has no settings screen, so each setting is a plain row; the repository stores it at once, and the
 * screens that collect its flows (the theme, the roster list, the thumbnails) change with it.
 */

/** The stored thumbnail shape, size and alignment, collected; a name the enums don't hold gives null, the view's default. */
@Composable
internal fun storedThumbnailLook(settings: SettingsRepository): Triple<ThumbnailShape?, ThumbnailSize?, ThumbnailAlignment?> {
    val shape = settings.thumbnailShape.collectAsState().value
    val size = settings.thumbnailSize.collectAsState().value
    val alignment = settings.thumbnailAlignment.collectAsState().value
    return Triple(ThumbnailShape.entries.firstOrNull { it.name == shape }, ThumbnailSize.entries.firstOrNull { it.name == size },
        ThumbnailAlignment.entries.firstOrNull { it.name == alignment })
}

/** The theme, thumbnail, roster-list and data settings. */
@Composable
fun SettingsJob(settings: SettingsRepository) {
    LazyColumn {
        item { Heading("Theme") }
        item { TextSetting("Swatch", settings.themeSwatch, settings::setThemeSwatch) }
        item { TextSetting("Primary tint, light (#RRGGBB)", settings.themePrimaryLightTint, settings::setThemePrimaryLightTint) }
        item { TextSetting("Primary tint, dark", settings.themePrimaryDarkTint, settings::setThemePrimaryDarkTint) }
        item { TextSetting("Secondary tint, light", settings.themeSecondaryLightTint, settings::setThemeSecondaryLightTint) }
        item { TextSetting("Secondary tint, dark", settings.themeSecondaryDarkTint, settings::setThemeSecondaryDarkTint) }
        item { Toggle("No dynamic backgrounds", settings.disableDynamicBackgrounds, settings::setDisableDynamicBackgrounds) }
        item { Heading("Unit thumbnails") }
        item { Choice("Display", listOf("Avatar", "Hidden"), settings.thumbnailDisplayStyle, settings::setThumbnailDisplayStyle) }
        item { Choice("Shape", ThumbnailShape.entries.map { it.name }, settings.thumbnailShape, settings::setThumbnailShape) }
        item { Choice("Size", ThumbnailSize.entries.map { it.name }, settings.thumbnailSize, settings::setThumbnailSize) }
        item { Choice("Alignment", ThumbnailAlignment.entries.map { it.name }, settings.thumbnailAlignment, settings::setThumbnailAlignment) }
        item { Heading("Roster list") }
        val sorts = with(SortOrderValues) { listOf(UNIT_SORT_LIST, UNIT_SORT_TYPE, UNIT_SORT_NAME, UNIT_SORT_POINTS_DESC, UNIT_SORT_POINTS_ASC) }
        item { Choice("Unit order", sorts, settings.forceListSortOrder, settings::setForceListSortOrder) }
        item { Toggle("Hide costs of zero", settings.forceListHidesCostWhenZero, settings::setForceListHidesCostWhenZero) }
        item { Toggle("Hide notes", settings.forceListHidesNotes, settings::setForceListHidesNotes) }
        item { Choice("Note lines", (1..6).map { "$it" }, settings.forceListNoteLineLimit) { settings.setForceListNoteLineLimit(it.toInt()) } }
        item { Choice("Ability text lines", (1..6).map { "$it" }, settings.abilityTextLineLimit) { settings.setAbilityTextLineLimit(it.toInt()) } }
        item { Toggle("Show child selections", settings.forceListShowChildSelections, settings::setForceListShowChildSelections) }
        item { Toggle("Large row stats", settings.forceListLargeRowStats, settings::setForceListLargeRowStats) }
        item { Heading("Data") }
        item { Toggle("Share anonymous data (game and army reports)", settings.shareAnonymousData, settings::setShareAnonymousData) }
    }
}

/** The roster list with the display settings of [settings], as the roster screen shows it. */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
internal fun SettingsRosterList(
    settings: SettingsRepository, force: ForceInterface, selected: GenericUnit?, onUnitSelected: (GenericUnit) -> Unit, isPro: Boolean,
    onSubdivisionSelected: ((SubdivisionInterface) -> Unit)? = null, onSelectionSelected: ((SelectionInterface) -> Unit)? = null,
) {
    val (shape, size, alignment) = storedThumbnailLook(settings)
    val displayStyle = settings.thumbnailDisplayStyle.collectAsState().value
    SharedRosterList(
        force = force, selectedUnit = selected, onUnitSelected = onUnitSelected, isPro = isPro,
        hidesCostWhenZero = settings.forceListHidesCostWhenZero.collectAsState().value,
        showChildSelections = settings.forceListShowChildSelections.collectAsState().value,
        hidesNotes = settings.forceListHidesNotes.collectAsState().value,
        noteLineLimit = settings.forceListNoteLineLimit.collectAsState().value,
        settingsRepository = settings,
        largeStatIcons = settings.forceListLargeRowStats.collectAsState().value,
        unitThumbnailShape = shape?.toComposeShape(),
        unitThumbnailSize = size,
        unitThumbnailAlignment = alignment,
        enableUnitThumbnails = remember(displayStyle) { settings.enableUnitThumbnails() },
        onSubdivisionSelected = onSubdivisionSelected, onSelectionSelected = onSelectionSelected,
    )
}

@Composable
private fun Heading(text: String) = Text(text, Modifier.padding(8.dp), fontWeight = FontWeight.Bold)

@Composable
private fun TextSetting(label: String, flow: StateFlow<String>, set: (String) -> Unit) =
    OutlinedTextField(flow.collectAsState().value, set, Modifier.padding(4.dp), label = { Text(label) }, singleLine = true)

@Composable
private fun Toggle(label: String, flow: StateFlow<Boolean>, set: (Boolean) -> Unit) {
    val checked = flow.collectAsState().value
    Row(Modifier.toggleable(checked, onValueChange = set).padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked, null)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun <T> Choice(label: String, options: List<String>, flow: StateFlow<T>, set: (String) -> Unit) {
    val current = flow.collectAsState().value.toString()
    FlowRow(Modifier.padding(4.dp)) {
        Text("$label:", Modifier.padding(end = 8.dp).align(Alignment.CenterVertically))
        options.forEach { FilterChip(it == current, { set(it) }, { Text(it) }, Modifier.padding(end = 4.dp)) }
    }
}
