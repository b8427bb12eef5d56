/*
 * Lays out a unit's detail screen as one LazyColumn with stable item keys. The public view
 * forwards its parameters to UnitDetailScaffold, which owns the name and notes editing flags and
 * lets the header turn them on. It then adds rows in a fixed order: header, name editor, notes
 * editor, stat profiles, custom notes slot, text profiles, rules, keywords and read-only notes.
 * textSection emits the header, entries and dividers of each text group.
 */
package com.selvivia.forcescore.compose.unitdetail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.compose.components.ForcesSectionDivider
import com.selvivia.forcescore.compose.components.ForcesThinDivider
import com.selvivia.forcescore.compose.components.SharedExpandableText
import com.selvivia.forcescore.compose.components.SharedSectionHeader
import com.selvivia.forcescore.compose.components.SharedStatPillRow
import com.selvivia.forcescore.compose.components.StatPillData
import com.selvivia.forcesmodels.GenericUnit

/**
 * Generic unit detail view, used for every unit type without a view of its own: the header, the
 * name and notes editors, the unit's profiles grouped by profile type, its rules and keywords.
 */
@Composable
fun SharedUnitDetailView(
    unit: GenericUnit,
    headerLayout: HeaderBannerLayout = HeaderBannerLayout.Compact,
    abilityTextLineLimit: Int = 0,
    onSaveName: ((String) -> Unit)? = null,
    onSaveNotes: ((String?) -> Unit)? = null,
    onThumbnailTapped: (() -> Unit)? = null,
    thumbnailRefreshKey: Int = 0,
    thumbnailShape: Shape? = null,
    lazyListState: LazyListState = rememberLazyListState(),
    onSaveTag: ((String?) -> Unit)? = null,
    menuItems: List<UnitMenuItem> = emptyList(),
    contentPadding: PaddingValues? = PaddingValues(),
    customNotesSlot: (@Composable () -> Unit)? = null,
    onEditNameTapped: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) = UnitDetailScaffold(
    unit, headerLayout, abilityTextLineLimit, onSaveName, onSaveNotes, onThumbnailTapped, thumbnailRefreshKey,
    thumbnailShape, lazyListState, onSaveTag, menuItems, onEditNameTapped, customNotesSlot, modifier,
    contentPadding = contentPadding ?: PaddingValues(),
)

/**
 * The frame every plain unit detail view shares. Profiles are read from the unit's selection and
 * its child selections: short values show as stat pills, long ones (ability text) as text. The
 * profiles stay pinned while the rest scrolls unless stickyProfiles is false. keywordMarkdown is
 * applied to ability and rule text.
 */
@Composable
internal fun UnitDetailScaffold(
    unit: GenericUnit,
    headerLayout: HeaderBannerLayout,
    abilityTextLineLimit: Int,
    onSaveName: ((String) -> Unit)?,
    onSaveNotes: ((String?) -> Unit)?,
    onThumbnailTapped: (() -> Unit)?,
    thumbnailRefreshKey: Int,
    thumbnailShape: Shape?,
    lazyListState: LazyListState,
    onSaveTag: ((String?) -> Unit)?,
    menuItems: List<UnitMenuItem>,
    onEditNameTapped: (() -> Unit)?,
    customNotesSlot: (@Composable () -> Unit)?,
    modifier: Modifier,
    keywordMarkdown: (String) -> String = { it },
    stickyProfiles: Boolean = true,
    contentPadding: PaddingValues = PaddingValues(),
) {
    // Both flags are remembered without a key on the unit, so an open editor stays open if a
    // different unit is shown in the same place.
    var isEditingName by remember { mutableStateOf(false) }
    var isEditingNotes by remember { mutableStateOf(false) }

    LazyColumn(modifier = modifier, state = lazyListState, contentPadding = contentPadding) {
        item(key = "header") {
            // A supplied onEditNameTapped replaces the inline name editor; otherwise the header
            // offers name editing only when onSaveName exists. Notes editing is offered from the
            // header only when no custom notes slot takes the editor's place.
            SharedHeaderBannerView(
                unitName = unit.name,
                customName = unit.customName,
                isChief = unit.isChief,
                isTerrain = unit.isTerrain,
                isEndlessSpell = unit.isEndlessSpell,
                isIncarnate = unit.isIncarnate,
                subtypeValues = unit.battlefieldRoles(),
                primaryCostValue = unit.primaryCost,
                secondaryCostValue = unit.secondaryCost,
                gameSystem = unit.gameSystem,
                gameSystemName = unit.gameSystem.name,
                tag = unit.tag(),
                onSaveTag = onSaveTag,
                onEditNameTapped = onEditNameTapped ?: if (onSaveName != null) ({ isEditingName = true }) else null,
                onEditNotesTapped = if (customNotesSlot == null && onSaveNotes != null) ({ isEditingNotes = true }) else null,
                onThumbnailTapped = onThumbnailTapped,
                thumbnailRefreshKey = thumbnailRefreshKey,
                thumbnailShape = thumbnailShape,
                menuItems = menuItems,
                layout = headerLayout,
                modifier = Modifier.fillMaxWidth()
            )
        }

        // The editor row exists only while the flag is set; onSave and onCancel both clear the
        // flag, which removes the row.
        if (onSaveName != null && isEditingName) {
            item(key = "edit_name") {
                InlineNameEditor(
                    currentCustomName = unit.customName,
                    defaultName = unit.name,
                    onSave = { newName -> onSaveName(newName); isEditingName = false },
                    onCancel = { isEditingName = false }
                )
            }
        }

        val notes = unit.customNotes()
        // Uses the same condition as the header's notes button, so that button never targets an
        // editor that isn't there.
        if (customNotesSlot == null && onSaveNotes != null) {
            item(key = "notes") {
                InlineNotesEditor(
                    currentNotes = notes,
                    onSave = onSaveNotes,
                    isEditing = isEditingNotes,
                    onEditingChange = { isEditingNotes = it }
                )
            }
        }

        // Profiles with no characteristics are dropped, since they would give an empty pill row or
        // empty text.
        val profiles = unitProfiles(unit.selection).filter { it.characteristicList.isNotEmpty() }
        // A profile becomes stat pills only if every value has at most 12 characters; a single
        // longer value sends the whole profile to the text sections. Values such as 4, 3+ and 2D6
        // make pills, while a 40-character ability line makes text.
        val (statProfiles, textProfiles) = profiles.partition { p -> p.characteristicList.all { it.value().length <= 12 } }
        if (statProfiles.isNotEmpty()) {
            // The block is built once as a lambda so the same content can go into either a sticky
            // header or a plain item.
            val stats: @Composable () -> Unit = {
                Column(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.background).padding(horizontal = 16.dp)) {
                    // groupBy keeps the order in which each typeName first appears, so the groups
                    // follow the profile order.
                    statProfiles.groupBy { it.typeName }.forEach { (typeName, group) ->
                        Text(typeName, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp, bottom = 2.dp))
                        group.forEach { profile ->
                            Text(profile.name, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(vertical = 2.dp))
                            SharedStatPillRow(stats = profile.characteristicList.map { StatPillData(null, it.name, it.value()) })
                        }
                    }
                    ForcesSectionDivider()
                }
            }
            // stickyHeader pins the stats at the top while later rows scroll beneath; the
            // background set above keeps those rows from showing through.
            if (stickyProfiles) stickyHeader(key = "stats") { stats() } else item(key = "stats") { stats() }
        }

        // The slot replaces both notes rows and the header's notes button, and sits between the
        // stats and the text profiles.
        if (customNotesSlot != null) {
            item(key = "custom_notes_slot") { customNotesSlot() }
        }

        // groupBy makes each typeName a single section, so the profile_ key prefixes stay
        // distinct. A profile with one characteristic shows its bare value. With several, each
        // line reads name: value, so Range 12 and Damage 2 become "Range: 12" over "Damage: 2".
        textProfiles.groupBy { it.typeName }.forEach { (typeName, group) ->
            textSection(typeName, "profile_$typeName", group.map { p ->
                p.name to p.characteristicList.joinToString("\n") { c -> if (p.characteristicList.size > 1) "${c.name}: ${c.value()}" else c.value() }
            }, abilityTextLineLimit, keywordMarkdown)
        }

        // Hidden rules are left out; each visible rule is listed by its name, with its value as
        // the body text.
        val visibleRules = unit.rules.filter { !it.isHidden }
        if (visibleRules.isNotEmpty()) {
            textSection("Rules", "rule", visibleRules.map { it.name to it.value }, abilityTextLineLimit, keywordMarkdown)
        }

        if (unit.keywords.isNotEmpty() || unit.keywordGroups.isNotEmpty()) {
            item(key = "keywords") { SharedUnitKeywordsView(unit) }
        }

        // Read-only notes appear only when neither an editor nor a slot handles notes. The check
        // is only for null, so a non-null blank string still gets a row.
        if (customNotesSlot == null && onSaveNotes == null && notes != null) {
            item(key = "notes_readonly") {
                Text(
                    text = notes,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

/** The visible profiles of a selection and of all its child selections, without repeats. */
private fun unitProfiles(selection: SelectionVO): List<ProfileVO> =
    (selection.profiles.orEmpty().filter { it.hidden != "true" } +
        selection.selections.orEmpty().flatMap { unitProfiles(it) }).distinctBy { it.id.ifEmpty { it.name } + it.typeName }

/**
 * Adds one titled section to the list: a header item, one item per entry, thin dividers between
 * entries and a section divider at the end. Keys are built from keyPrefix, so each section needs
 * its own prefix.
 */
private fun LazyListScope.textSection(
    header: String,
    keyPrefix: String,
    entries: List<Pair<String, String>>,
    abilityTextLineLimit: Int,
    keywordMarkdown: (String) -> String,
) {
    item(key = "${keyPrefix}_header") {
        SharedSectionHeader(header, Modifier.padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 4.dp))
    }
    // Entries are keyed by index, not name, so two entries with the same name still get distinct
    // keys.
    entries.forEachIndexed { index, (name, value) ->
        item(key = "${keyPrefix}_$index") {
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                Text(name, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Medium)
                // The body is skipped when it is blank or only repeats the name, so a rule whose
                // text equals its title shows as the title alone.
                if (value.isNotBlank() && value != name) {
                    // keywordMarkdown is applied to the body only, never to the name; lineLimit is
                    // passed on unchanged from abilityTextLineLimit.
                    SharedExpandableText(
                        text = keywordMarkdown(value),
                        lineLimit = abilityTextLineLimit,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 2.dp)
                    )
                }
            }
        }
        // Dividers go only between entries: three entries get dividers after indexes 0 and 1, and
        // none after the last.
        if (index < entries.size - 1) item(key = "${keyPrefix}_divider_$index") { ForcesThinDivider() }
    }
    item(key = "${keyPrefix}_section_divider") { ForcesSectionDivider() }
}
