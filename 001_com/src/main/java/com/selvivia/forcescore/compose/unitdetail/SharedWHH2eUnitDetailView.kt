/*
 * Builds the read-and-edit detail screen for one WHH2e unit as a single LazyColumn, top to bottom:
 * header banner, optional inline name and notes editors, a sticky stats block, weapon tables split
 * into ranged and melee, an optional caller slot, abilities, visible rules, keywords and read-only
 * notes. The section helpers are LazyListScope extensions, so every block becomes a separately
 * keyed item in the same list, and all keys must stay unique across sections. Two remembered
 * booleans, isEditingName and isEditingNotes, are the only local state. The header's edit actions
 * set them, and the editor items read and clear them.
 */
package com.selvivia.forcescore.compose.unitdetail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.compose.components.SharedExpandableText
import com.selvivia.forcescore.compose.components.SharedStatPillRow
import com.selvivia.forcescore.compose.components.StatPillData
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.warhammerthehorusheresy.WHH2eModelProfile
import com.selvivia.forcesmodels.warhammerthehorusheresy.WHH2eUnit
import com.selvivia.forcesmodels.warhammerthehorusheresy.WHH2eVehicleProfile
import com.selvivia.forcesmodels.warhammerthehorusheresy.WHH2eWeapon
import com.selvivia.forcesmodels.warhammerthehorusheresy.WHH2eWeaponType
import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.stat_leadership
import forces.forcescore.generated.resources.stat_movement
import forces.forcescore.generated.resources.stat_save
import forces.forcescore.generated.resources.stat_toughness
import forces.forcescore.generated.resources.stat_wounds

/**
 * The caller's callbacks decide which editing paths exist. Passing customNotesSlot turns off both
 * the inline notes editor and the read-only notes text, so the slot becomes the only place notes
 * appear. With no onSaveNotes and no slot, notes are shown read-only at the bottom.
 */
@Composable
fun SharedWHH2eUnitDetailView(
    unit: WHH2eUnit,
    headerLayout: HeaderBannerLayout? = HeaderBannerLayout.Compact,
    abilityTextLineLimit: Int = 0,
    onSaveName: ((String) -> Unit)? = null,
    onSaveNotes: ((String) -> Unit)? = null,
    onThumbnailTapped: (() -> Unit)? = null,
    thumbnailRefreshKey: Int = 0,
    thumbnailShape: Shape? = null,
    lazyListState: LazyListState = rememberLazyListState(),
    onSaveTag: ((String) -> Unit)? = null,
    menuItems: List<UnitMenuItem>? = emptyList(),
    onEditNameTapped: (() -> Unit)? = null,
    /** Optional slot rendered between weapons and abilities sections for custom notes. */
    customNotesSlot: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Plain remember, not rememberSaveable, so an open name editor closes when the composition is
    // recreated. Only the header's fallback edit action sets it to true, and saving or cancelling
    // resets it.
    var isEditingName by remember { mutableStateOf(false) }
    // Drives the mode of the always-present notes editor item, which reports changes back through
    // onEditingChange. The header's edit-notes action can also set it to true.
    var isEditingNotes by remember { mutableStateOf(false) }

    // Compose requires item keys in one LazyColumn to be unique and throws on duplicates. The
    // fixed keys here and the prefixed keys from the section helpers are chosen so that none
    // collide.
    LazyColumn(modifier = modifier, state = lazyListState) {
        // Header
        item(key = "header") {
            // The edit-name action is chosen in order. An external onEditNameTapped wins.
            // Otherwise, when onSaveName exists, the header gets a lambda that opens the inline
            // editor. Otherwise it gets null. The notes action exists only when no slot is given
            // and onSaveNotes is set, the same condition that adds the editor item.
            SharedHeaderBannerView(
                unitName = unit.name,
                customName = unit.customName,
                isChief = unit.isChief,
                isTerrain = unit.isTerrain,
                isEndlessSpell = false,
                isIncarnate = false,
                subtypeValues = unit.battlefieldRoles(),
                primaryCostValue = unit.primaryCost,
                secondaryCostValue = null,
                gameSystem = unit.gameSystem,
                gameSystemName = unit.gameSystem.name,
                tag = unit.tag(),
                thumbnailRefreshKey = thumbnailRefreshKey,
                onSaveTag = onSaveTag,
                onEditNameTapped = onEditNameTapped ?: if (onSaveName != null) ({ isEditingName = true }) else null,
                onEditNotesTapped = if (customNotesSlot == null && onSaveNotes != null) ({ isEditingNotes = true }) else null,
                menuItems = menuItems,
                onThumbnailTapped = onThumbnailTapped,
                thumbnailShape = thumbnailShape,
                layout = headerLayout,
                modifier = Modifier.fillMaxWidth()
            )
        }

        // When the caller supplies onEditNameTapped, nothing in this function sets isEditingName
        // to true, so this item appears only on the internal path. The check on onSaveName is
        // still needed because onSave calls it.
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

        // Read once and shared by the editable notes item and the read-only fallback at the end of
        // the list.
        val notes = unit.customNotes()
        // This item stays in the list whether or not editing is active. isEditingNotes only
        // switches it between its display and editing modes.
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

        // Stats — sticky
        if (unit.allModelProfiles.isNotEmpty() || unit.allVehicleProfiles.isNotEmpty()) {
            // stickyHeader keeps the stats pinned at the top while weapons and abilities scroll
            // under it. The opaque background stops those rows from showing through the pinned
            // block.
            stickyHeader(key = "stats") {
                WHH2eStatsSection(
                    unit,
                    modifier = Modifier.background(MaterialTheme.colorScheme.background)
                )
            }
        }

        // Weapons — split into ranged / melee
        val rangedWeapons = unit.allWeapons.filter { it.classification != WHH2eWeaponType.Melee }
        // Every classification other than Melee falls into the ranged list, so the two lists
        // together hold each weapon exactly once.
        val meleeWeapons = unit.allWeapons.filter { it.classification == WHH2eWeaponType.Melee }
        // Because the two lists split allWeapons between them, at least one of them is non-empty
        // here, so the WEAPONS label never appears without a table under it.
        if (unit.allWeapons.isNotEmpty()) {
            whh2eWeaponSection(rangedWeapons, meleeWeapons)
        }

        // Custom notes section
        if (customNotesSlot != null) {
            item(key = "custom_notes_slot") {
                // Sits between the weapon tables and the abilities. Whatever it renders is one
                // keyed item.
                customNotesSlot()
            }
        }

        // Abilities
        if (unit.allAbilities.isNotEmpty()) {
            // With keyPrefix "ability" the emitted keys look like "ability_header",
            // "ability_0_<id>", "ability_divider_0" and "ability_section_divider". They cannot
            // clash with the "rule" keys.
            whh2eGenericAbilitiesSection(
                header = "Abilities",
                items = unit.allAbilities,
                keyPrefix = "ability",
                abilityTextLineLimit = abilityTextLineLimit
            )
        }

        // Rules
        val visibleRules = unit.rules.filter { !it.isHidden }
        // Hidden rules are dropped before the emptiness check, so a unit whose rules are all
        // hidden gets no Rules header at all.
        if (visibleRules.isNotEmpty()) {
            whh2eGenericRulesSection(
                header = "Rules",
                items = visibleRules,
                keyPrefix = "rule",
                abilityTextLineLimit = abilityTextLineLimit
            )
        }

        // Keywords
        if (unit.keywords.isNotEmpty() || unit.keywordGroups.isNotEmpty()) {
            item(key = "keywords") {
                // One item covers both plain keywords and keyword groups, and it is added when
                // either one is non-empty.
                SharedUnitKeywordsView(unit)
            }
        }

        // Custom notes read-only (no notes slot and no save callback)
        if (customNotesSlot == null && onSaveNotes == null && notes != null) {
            // Appears only when notes can't be edited here and no slot is supplied. In every other
            // case notes are shown through the editor or through the caller's slot.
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

// region Stats

@Composable
private fun WHH2eStatsSection(
    unit: WHH2eUnit,
    modifier: Modifier = Modifier
) {
    // Lists all model profiles first, then all vehicle profiles. Each is a stat-pill row,
    // optionally preceded by the profile's name. The block ends with a spacer and a faint divider,
    // which separate it from the list below.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
    ) {
        unit.allModelProfiles.forEach { profile ->
            if (unit.allModelProfiles.size > 1 || profile.name != unit.name) {
                Text(
                    text = profile.name,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.padding(top = 4.dp, bottom = 2.dp)
                )
            }
            WHH2eInfantryStatRow(profile)
        }
        unit.allVehicleProfiles.forEach { profile ->
            if (unit.allVehicleProfiles.size > 1 || profile.name != unit.name) {
                Text(
                    text = profile.name,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.padding(top = 4.dp, bottom = 2.dp)
                )
            }
            WHH2eVehicleStatRow(profile)
        }
        Spacer(modifier = Modifier.height(4.dp))
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f)
        )
    }
}

@Composable
private fun WHH2eInfantryStatRow(profile: WHH2eModelProfile) {
    // Always ten pills in this fixed order. Only movement, toughness, wounds, leadership and save
    // carry an icon, and the others show just their label.
    val stats = listOf(
        StatPillData(Res.drawable.stat_movement, "M", profile.movement),
        StatPillData(icon = null, label = "WS", value = profile.weaponSkill),
        StatPillData(icon = null, label = "BS", value = profile.ballisticSkill),
        StatPillData(icon = null, label = "S", value = profile.strength),
        StatPillData(Res.drawable.stat_toughness, "T", profile.toughness),
        StatPillData(Res.drawable.stat_wounds, "W", profile.wounds),
        StatPillData(icon = null, label = "A", value = profile.attacks),
        StatPillData(icon = null, label = "I", value = profile.initiative),
        StatPillData(Res.drawable.stat_leadership, "Ld", profile.leadership),
        StatPillData(Res.drawable.stat_save, "Sv", profile.save)
    )
    SharedStatPillRow(stats = stats)
}

@Composable
private fun WHH2eVehicleStatRow(profile: WHH2eVehicleProfile) {
    // buildList lets the transport pill be optional. There are always six pills, plus a seventh
    // for capacity.
    val stats = buildList {
        add(StatPillData(Res.drawable.stat_movement, "M", profile.movement))
        add(StatPillData(icon = null, label = "BS", value = profile.ballisticSkill))
        add(StatPillData(icon = null, label = "FA", value = profile.front))
        add(StatPillData(icon = null, label = "SA", value = profile.side))
        add(StatPillData(icon = null, label = "RA", value = profile.rear))
        add(StatPillData(Res.drawable.stat_wounds, "HP", profile.hullPoints))
        // A capacity that is blank or exactly "-" adds no TC pill. Example: "-" gives six pills,
        // while "10" gives seven, ending in TC 10.
        if (profile.transportCapacity.isNotBlank() && profile.transportCapacity != "-") {
            add(StatPillData(icon = null, label = "TC", value = profile.transportCapacity))
        }
    }
    SharedStatPillRow(stats = stats)
}

// endregion

// region Weapons

private fun LazyListScope.whh2eWeaponSection(
    ranged: List<WHH2eWeapon>,
    melee: List<WHH2eWeapon>
) {
    // Emits the WEAPONS label first. Then come a header, the rows and a divider for ranged
    // weapons, then the same for melee weapons, each group only when its list is non-empty.
    item(key = "weapons_label") {
        Text(
            text = "WEAPONS",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 4.dp)
        )
    }

    if (ranged.isNotEmpty()) {
        item(key = "ranged_header") {
            WHH2eWeaponTableHeader("RANGED")
        }
        // Row keys come from list position, such as "ranged_0" and "ranged_1", so a key follows
        // the slot and not a particular weapon. The "ranged_" and "melee_" prefixes keep the two
        // groups apart.
        ranged.forEachIndexed { index, weapon ->
            item(key = "ranged_$index") { WHH2eWeaponRow(weapon) }
        }
        item(key = "ranged_divider") {
            HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.15f))
        }
    }

    if (melee.isNotEmpty()) {
        item(key = "melee_header") {
            WHH2eWeaponTableHeader("MELEE")
        }
        melee.forEachIndexed { index, weapon ->
            item(key = "melee_$index") { WHH2eWeaponRow(weapon) }
        }
        item(key = "melee_divider") {
            HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.15f))
        }
    }
}

@Composable
private fun WHH2eWeaponTableHeader(title: String) {
    // The column weights 0.28, 0.10, 0.18, 0.08, 0.08 and 0.28 add up to 1.0. WHH2eWeaponRow uses
    // the same weights in the same order. Changing one without the other misaligns the header and
    // the data columns.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.primaryContainer)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            modifier = Modifier.weight(0.28f)
        )
        WHH2eWeaponColHeader("Range", Modifier.weight(0.10f))
        WHH2eWeaponColHeader("Type", Modifier.weight(0.18f))
        WHH2eWeaponColHeader("S", Modifier.weight(0.08f))
        WHH2eWeaponColHeader("AP", Modifier.weight(0.08f))
        WHH2eWeaponColHeader("Abilities", Modifier.weight(0.28f))
    }
}

@Composable
private fun WHH2eWeaponColHeader(text: String, modifier: Modifier) {
    Text(
        text = text,
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onPrimaryContainer,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        modifier = modifier
    )
}

@Composable
private fun WHH2eWeaponRow(weapon: WHH2eWeapon) {
    Column {
        // The cells here mirror the header weights exactly: name block, range, type, S, AP,
        // abilities.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier.weight(0.28f),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A count prefix appears only for two or more copies. Example: count 3 shows "3x"
                // before the name, while count 1 shows the name alone.
                if (weapon.count > 1) {
                    Text(
                        text = "${weapon.count}x",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(end = 4.dp)
                    )
                }
                Text(
                    text = weapon.name,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurface
                )
            }
            // A range that is blank or exactly "-" is shown as "M". Example: "-" becomes "M",
            // while "24\"" is shown as it is.
            WHH2eWeaponCell(
                if (weapon.range.isNotBlank() && weapon.range != "-") weapon.range else "M",
                modifier = Modifier.weight(0.10f)
            )
            WHH2eWeaponCell(weapon.type, modifier = Modifier.weight(0.18f))
            WHH2eWeaponCell(weapon.strength, modifier = Modifier.weight(0.08f))
            WHH2eWeaponCell(weapon.armourPenetration, modifier = Modifier.weight(0.08f))
            // Abilities text is left-aligned with its own start padding, unlike the centred cells,
            // so long lists of abilities wrap within their 0.28 share.
            Text(
                text = weapon.abilities,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier
                    .weight(0.28f)
                    .padding(start = 4.dp)
            )
        }
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outline.copy(alpha = 0.12f),
            modifier = Modifier.padding(horizontal = 8.dp)
        )
    }
}

@Composable
private fun WHH2eWeaponCell(value: String, modifier: Modifier) {
    Text(
        text = value,
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onSurface,
        textAlign = TextAlign.Center,
        modifier = modifier
    )
}

// endregion

// region Generic Abilities / Rules

/** A generic section's header, as its own keyed item "<keyPrefix>_header". */
private fun LazyListScope.whh2eSectionHeader(header: String, keyPrefix: String) {
    // Produces keys such as "ability_header" or "rule_header", which are distinct as long as the
    // prefixes differ.
    item(key = "${keyPrefix}_header") {
        Text(
            text = header,
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 4.dp)
        )
    }
}

/**
 * Emits a header, one item per ability with a thin divider between neighbours, and a stronger
 * divider at the end. Every key starts with keyPrefix.
 */
private fun LazyListScope.whh2eGenericAbilitiesSection(
    header: String,
    items: List<AbilityInterface>,
    keyPrefix: String,
    abilityTextLineLimit: Int
) {
    whh2eSectionHeader(header, keyPrefix)
    items.forEachIndexed { index, ability ->
        item(key = "${keyPrefix}_${index}_${ability.id}") {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
            ) {
                Text(
                    text = ability.name,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Medium
                )
                // The body is skipped when it is blank or just repeats the name, which leaves a
                // name-only entry.
                if (ability.value.isNotBlank() && ability.value != ability.name) {
                    SharedExpandableText(
                        text = ability.value,
                        lineLimit = abilityTextLineLimit,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 2.dp)
                    )
                }
            }
        }
        // Dividers go only between entries. Example: three abilities produce "ability_divider_0"
        // and "ability_divider_1", with none after the last.
        if (index < items.size - 1) {
            item(key = "${keyPrefix}_divider_$index") {
                HorizontalDivider(
                    color = MaterialTheme.colorScheme.outline.copy(alpha = 0.15f),
                    modifier = Modifier.padding(horizontal = 16.dp)
                )
            }
        }
    }
    // Always added, even though the caller only calls this with a non-empty list. It closes the
    // section before the next one.
    item(key = "${keyPrefix}_section_divider") {
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f))
    }
}

/**
 * Mirrors the abilities section for RuleInterface entries. Keys, dividers and the body rule work
 * the same way, with keyPrefix keeping its keys separate.
 */
private fun LazyListScope.whh2eGenericRulesSection(
    header: String,
    items: List<RuleInterface>,
    keyPrefix: String,
    abilityTextLineLimit: Int
) {
    whh2eSectionHeader(header, keyPrefix)
    items.forEachIndexed { index, rule ->
        item(key = "${keyPrefix}_${index}_${rule.id}") {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
            ) {
                Text(
                    text = rule.name,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Medium
                )
                // As with abilities, a blank body or one equal to the name is left out, and the
                // same line limit applies.
                if (rule.value.isNotBlank() && rule.value != rule.name) {
                    SharedExpandableText(
                        text = rule.value,
                        lineLimit = abilityTextLineLimit,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 2.dp)
                    )
                }
            }
        }
        if (index < items.size - 1) {
            // Placed only between rules, so a single rule gets no inner divider, only the section
            // divider below.
            item(key = "${keyPrefix}_divider_$index") {
                HorizontalDivider(
                    color = MaterialTheme.colorScheme.outline.copy(alpha = 0.15f),
                    modifier = Modifier.padding(horizontal = 16.dp)
                )
            }
        }
    }
    // Closes the Rules section. It is followed by the keywords item or the read-only notes, if
    // those are present.
    item(key = "${keyPrefix}_section_divider") {
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f))
    }
}

// endregion
