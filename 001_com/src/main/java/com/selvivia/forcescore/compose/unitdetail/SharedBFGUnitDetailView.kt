/*
 * Builds a scrolling Compose detail screen for one Battlefleet Gothic unit as a single LazyColumn.
 * SharedBFGUnitDetailView adds items in a fixed order: the header banner, optional name and notes
 * editors, a sticky stats header, then the armament, upgrade, ability and rule sections, and
 * finally read-only notes when no notes callback is given. Each private LazyListScope extension
 * adds its own keyed items and ends with a section divider. BFGStatsSection and BFGModelStatRow
 * draw the per-model stat pills inside the sticky header. Editing state lives in two remembered
 * flags in the top-level composable, which the header and editors toggle through callbacks.
 */
package com.selvivia.forcescore.compose.unitdetail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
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
import com.selvivia.forcescore.compose.components.ForcesSectionDivider
import com.selvivia.forcescore.compose.components.ForcesThinDivider
import com.selvivia.forcescore.compose.components.SharedStatPillRow
import com.selvivia.forcescore.compose.components.StatPillData
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.battlefleetgothic.BFGArmament
import com.selvivia.forcesmodels.battlefleetgothic.BFGModel
import com.selvivia.forcesmodels.battlefleetgothic.BFGUnit
import com.selvivia.forcesmodels.battlefleetgothic.BFGUpgrade

import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.icons8_laser_beam
import forces.forcescore.generated.resources.icons8_u_turn
import forces.forcescore.generated.resources.symbol_blur_on_24
import forces.forcescore.generated.resources.symbol_shield_24
import forces.forcescore.generated.resources.symbol_speed_24
import forces.forcescore.generated.resources.symbol_target_24

/**
 * Shared Compose detail view for a Battlefleet Gothic unit.
 *
 * The stats section is pinned as a sticky header while armaments, upgrades,
 * abilities, rules, and notes scroll beneath it.
 */
@Composable
fun SharedBFGUnitDetailView(
    unit: BFGUnit,
    headerLayout: HeaderBannerLayout = HeaderBannerLayout.Compact,
    abilityTextLineLimit: Int = 0,
    onSaveName: ((String) -> Unit)? = null,
    onSaveNotes: ((String) -> Unit)? = null,
    onThumbnailTapped: (() -> Unit)? = null,
    thumbnailRefreshKey: Int = 0,
    thumbnailShape: Shape? = null,
    lazyListState: LazyListState = rememberLazyListState(),
    onSaveTag: ((String?) -> Unit)? = null,
    menuItems: List<UnitMenuItem> = emptyList(),
    modifier: Modifier = Modifier
) {
    // The header's edit-name action turns this on, and the editor's save or cancel turns it off.
    // Because it is remembered, it survives recomposition but resets if this composable leaves the
    // composition.
    var isEditingName by remember { mutableStateOf(false) }
    // Drives the editing mode of InlineNotesEditor. Both the header's edit-notes action and the
    // editor's own onEditingChange write it.
    var isEditingNotes by remember { mutableStateOf(false) }

    // Every item below has a fixed or index-derived key, and keys must be unique within one
    // LazyColumn. Any new item needs a key that cannot collide with these.
    LazyColumn(modifier = modifier, state = lazyListState) {
        item(key = "header") {
            // Edit actions reach the header only when the matching save callback exists. With a
            // null onSaveName or onSaveNotes, the header gets null and the matching edit flag can
            // never become true. BFG units are never terrain, endless spells or incarnates, so
            // those flags are fixed at false.
            SharedHeaderBannerView(
                unitName = unit.name,
                customName = unit.customName,
                isChief = unit.isChief,
                isTerrain = false,
                isEndlessSpell = false,
                isIncarnate = false,
                subtypeValues = unit.battlefieldRoles(),
                primaryCostValue = unit.primaryCost,
                gameSystem = unit.gameSystem,
                gameSystemName = unit.gameSystem.name,
                tag = unit.tag(),
                onSaveTag = onSaveTag,
                onEditNameTapped = if (onSaveName != null) remember { { isEditingName = true } } else null,
                onEditNotesTapped = if (onSaveNotes != null) remember { { isEditingNotes = true } } else null,
                onThumbnailTapped = onThumbnailTapped,
                thumbnailRefreshKey = thumbnailRefreshKey,
                thumbnailShape = thumbnailShape,
                menuItems = menuItems,
                layout = headerLayout,
                modifier = Modifier.fillMaxWidth()
            )
        }

        // The name editor item exists only while editing. Saving calls onSaveName first and then
        // clears the flag, which removes this item on the next recomposition. Cancel clears the
        // flag without saving.
        if (onSaveName != null && isEditingName) {
            item(key = "edit_name") {
                // The save lambda's remember is keyed on onSaveName, so a new callback from the
                // caller rebuilds the lambda instead of reusing one that calls the old callback.
                InlineNameEditor(
                    currentCustomName = unit.customName,
                    defaultName = unit.name,
                    onSave = remember(onSaveName) { { name: String -> onSaveName(name); isEditingName = false } },
                    onCancel = remember { { isEditingName = false } }
                )
            }
        }

        // Read once so that the editable item near the top and the read-only item at the end show
        // the same value. A null result means the unit has no notes.
        val notes = unit.customNotes()
        // With a save callback, the notes editor sits near the top and is present whether or not
        // it is editing. Without one, notes appear as plain text at the bottom instead, in the
        // notes_readonly item.
        if (onSaveNotes != null) {
            item(key = "notes") {
                InlineNotesEditor(
                    currentNotes = notes,
                    onSave = onSaveNotes,
                    isEditing = isEditingNotes,
                    onEditingChange = remember { { editing: Boolean -> isEditingNotes = editing } }
                )
            }
        }

        // Stats stay pinned as a sticky header while the rest of the list scrolls.
        stickyHeader(key = "stats") {
            // The opaque background paints over the items scrolling beneath the pinned header.
            // Without it, those items would show through the stats.
            BFGStatsSection(unit = unit, modifier = Modifier.background(MaterialTheme.colorScheme.background))
        }

        // Each section is added only when it has content, so an empty list leaves no title or
        // divider behind.
        if (unit.allArmaments.isNotEmpty()) {
            bfgArmamentsSection(armaments = unit.allArmaments)
        }
        // An upgrade with only a name and points is dropped. An upgrade with at least one special
        // rule, ability or child upgrade is kept, even if that text is blank and later skipped.
        val upgradesWithContent = unit.upgrades.filter { upgrade ->
            upgrade.specialRules.isNotEmpty() || upgrade.abilities.isNotEmpty() || upgrade.childUpgrades.isNotEmpty()
        }
        if (upgradesWithContent.isNotEmpty()) {
            bfgUpgradesSection(upgrades = upgradesWithContent, abilityTextLineLimit = abilityTextLineLimit)
        }
        if (unit.allAbilities.isNotEmpty()) {
            bfgAbilitiesSection(abilities = unit.allAbilities, abilityTextLineLimit = abilityTextLineLimit)
        }
        // Hidden rules are removed before the emptiness check. A unit whose rules are all hidden
        // therefore gets no rules section at all.
        val visibleRules = unit.rules.filter { !it.isHidden }
        if (visibleRules.isNotEmpty()) {
            bfgRulesSection(rules = visibleRules, abilityTextLineLimit = abilityTextLineLimit)
        }

        // Shown only when notes cannot be edited and actually exist. When onSaveNotes is set, the
        // editor near the top already displays them.
        if (onSaveNotes == null && notes != null) {
            item(key = "notes_readonly") {
                Text(
                    text = notes,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                )
            }
        }
    }
}

// ── Stats Section (sticky header) ─────────────────────────────────────────────

@Composable
private fun BFGStatsSection(unit: BFGUnit, modifier: Modifier = Modifier) {
    Column(modifier = modifier.fillMaxWidth()) {
        // Each model gets an optional label row followed by its stat pills. The label appears when
        // the unit has several models or when this model's count parses above 1. For example, a
        // single model with count "3" shows a ×3 badge and its name, and a single model with count
        // "1" shows only pills. Two models with count "1" each show their names without badges.
        unit.models.forEachIndexed { idx, model ->
            if (unit.models.size > 1 || (model.count.toIntOrNull() ?: 1) > 1) {
                // The first label sits 4dp below the top of the header. Later labels get 8dp to
                // separate them from the previous model's pills.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.padding(start = 16.dp, top = if (idx == 0) 4.dp else 8.dp)
                ) {
                    // A count that is not a whole number is treated as 1 and gets no badge. When a
                    // badge is shown, its text uses the raw count string.
                    val count = model.count.toIntOrNull() ?: 1
                    if (count > 1) {
                        Text(
                            text = "×${model.count}",
                            style = MaterialTheme.typography.labelMedium,
                            modifier = Modifier
                                .background(MaterialTheme.colorScheme.primary, MaterialTheme.shapes.small)
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                            color = MaterialTheme.colorScheme.onPrimary
                        )
                    }
                    Text(
                        text = model.name,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(start = 8.dp)
                    )
                }
            }
            // Pills are drawn for every model, whether or not a label row was shown above them.
            BFGModelStatRow(model = model)
        }
        // A faint divider closes the sticky header so it reads as separate from the content
        // scrolling beneath it.
        HorizontalDivider(
            modifier = Modifier.padding(top = 4.dp),
            color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f)
        )
    }
}

@Composable
private fun BFGModelStatRow(model: BFGModel) {
    // Six stats in a fixed order, each pairing an icon and a label with the model's value as
    // given. No value is parsed or formatted here; SharedStatPillRow handles the layout.
    val stats = listOf(
        StatPillData(Res.drawable.symbol_speed_24, "Speed", model.speed),
        StatPillData(Res.drawable.icons8_u_turn, "Turns", model.turns),
        StatPillData(Res.drawable.symbol_blur_on_24, "Shields", model.shields),
        StatPillData(Res.drawable.symbol_target_24, "Turrets", model.turrets),
        StatPillData(Res.drawable.icons8_laser_beam, "Hits", model.hits),
        StatPillData(Res.drawable.symbol_shield_24, "Armour", model.armour)
    )
    SharedStatPillRow(
        stats = stats,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
    )
}

// ── Armaments Section ──────────────────────────────────────────────────────────

private fun LazyListScope.bfgArmamentsSection(armaments: List<BFGArmament>) {
    // Armaments get a title item, one item per armament and a closing section divider. The
    // abilities and rules sections further down have no title item.
    item(key = "armaments_header") {
        Text(
            text = "Armaments",
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp)
        )
    }
    // Keys use only the index, which keeps them unique even when two armaments share a name.
    armaments.forEachIndexed { idx, armament ->
        item(key = "armament_$idx") {
            Column {
                // The four weights sum to 1.0 (0.38 + 0.18 + 0.18 + 0.26). On every row, the name,
                // fire arc, range/speed and firepower/strength therefore split the width in the
                // same proportions, which keeps the columns aligned across armaments.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = armament.name,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier.weight(0.38f)
                    )
                    Text(
                        text = armament.fireArc,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurface,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.weight(0.18f)
                    )
                    Text(
                        text = armament.rangeSpeed,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurface,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.weight(0.18f)
                    )
                    Text(
                        text = armament.firepowerStrength,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurface,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.weight(0.26f)
                    )
                }
                // Every armament, including the last, has its own faint divider, and the section
                // divider follows after the last one.
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 8.dp),
                    color = MaterialTheme.colorScheme.outline.copy(alpha = 0.12f)
                )
            }
        }
    }
    item(key = "armaments_section_divider") { ForcesSectionDivider() }
}

@Composable
private fun BFGArmamentColumnHeader(
    text: String,
    modifier: Modifier,
    textAlign: TextAlign = TextAlign.Center
) {
    Text(
        text = text,
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onPrimaryContainer,
        fontWeight = FontWeight.SemiBold,
        textAlign = textAlign,
        modifier = modifier
    )
}

// ── Upgrades Section ───────────────────────────────────────────────────────────

private fun LazyListScope.bfgUpgradesSection(
    upgrades: List<BFGUpgrade>,
    abilityTextLineLimit: Int
) {
    item(key = "upgrades_header") {
        Text(
            text = "Upgrades",
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp)
        )
    }
    // Thin dividers go only between upgrades. With three upgrades, dividers follow indices 0 and
    // 1, and the last upgrade is followed by the section divider instead.
    upgrades.forEachIndexed { idx, upgrade ->
        item(key = "upgrade_$idx") {
            BFGUpgradeItem(upgrade = upgrade, abilityTextLineLimit = abilityTextLineLimit)
        }
        if (idx < upgrades.size - 1) {
            item(key = "upgrade_divider_$idx") { ForcesThinDivider() }
        }
    }
    item(key = "upgrades_section_divider") { ForcesSectionDivider() }
}

/**
 * Renders one upgrade inside a single lazy item: a centred header row, then its ability and
 * special-rule texts, then each child upgrade.
 */
@Composable
private fun BFGUpgradeItem(upgrade: BFGUpgrade, abilityTextLineLimit: Int) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
    ) {
        // The points badge appears only for a positive cost, so a 0-point upgrade shows just its
        // name.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (upgrade.points > 0) {
                Text(
                    text = "${upgrade.points} pts",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onPrimary,
                    modifier = Modifier
                        .background(MaterialTheme.colorScheme.primary, MaterialTheme.shapes.small)
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                )
                // A Spacer with only end padding takes that padding as its width, which gives the
                // 8dp gap between the badge and the name.
                Spacer(modifier = Modifier.padding(end = 8.dp))
            }
            Text(
                text = upgrade.name,
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            )
        }
        // Abilities are listed before special rules. Blank values are skipped so they leave no
        // empty padded gap.
        upgrade.abilities.forEach { ability ->
            if (ability.value.isNotBlank()) {
                SharedExpandableText(
                    text = ability.value,
                    lineLimit = abilityTextLineLimit,
                    modifier = Modifier.padding(top = 4.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        upgrade.specialRules.forEach { rule ->
            if (rule.value.isNotBlank()) {
                SharedExpandableText(
                    text = rule.value,
                    lineLimit = abilityTextLineLimit,
                    modifier = Modifier.padding(top = 4.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        // A divider comes before each child upgrade, so the first one is also separated from the
        // parent's texts. Each child then shows its own points badge, its name and its non-blank
        // special rules.
        upgrade.childUpgrades.forEach { child ->
            HorizontalDivider(
                modifier = Modifier.padding(vertical = 6.dp),
                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.12f)
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (child.points > 0) {
                    Text(
                        text = "${child.points} pts",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onPrimary,
                        modifier = Modifier
                            .background(MaterialTheme.colorScheme.primary, MaterialTheme.shapes.small)
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    )
                    Spacer(modifier = Modifier.padding(end = 8.dp))
                }
                Text(
                    text = child.name,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                    textAlign = TextAlign.Center
                )
            }
            child.specialRules.forEach { rule ->
                if (rule.value.isNotBlank()) {
                    SharedExpandableText(
                        text = rule.value,
                        lineLimit = abilityTextLineLimit,
                        modifier = Modifier.padding(top = 4.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    }
}

// ── Abilities Section ──────────────────────────────────────────────────────────

private fun LazyListScope.bfgAbilitiesSection(
    abilities: List<AbilityInterface>,
    abilityTextLineLimit: Int
) {
    // Keys combine the index and the id, so two abilities sharing an id still get distinct keys.
    // As with upgrades, thin dividers appear only between entries.
    abilities.forEachIndexed { idx, ability ->
        item(key = "ability_${idx}_${ability.id}") {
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
                // The value is shown only when it is non-blank and differs from the name. An
                // ability whose text just repeats its name is therefore rendered once, as the
                // name.
                if (ability.value.isNotBlank() && ability.value != ability.name) {
                    SharedExpandableText(
                        text = ability.value,
                        lineLimit = abilityTextLineLimit,
                        modifier = Modifier.padding(top = 2.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
        if (idx < abilities.size - 1) {
            item(key = "ability_divider_$idx") { ForcesThinDivider() }
        }
    }
    item(key = "abilities_section_divider") { ForcesSectionDivider() }
}

// ── Rules Section ──────────────────────────────────────────────────────────────

private fun LazyListScope.bfgRulesSection(
    rules: List<RuleInterface>,
    abilityTextLineLimit: Int
) {
    // Uses the same layout and index-plus-id keying as abilities. The rules arriving here have
    // already been filtered to visible ones.
    rules.forEachIndexed { idx, rule ->
        item(key = "rule_${idx}_${rule.id}") {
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
                // Same rule as for abilities: a blank value, or one equal to the rule's name, adds
                // no second line.
                if (rule.value.isNotBlank() && rule.value != rule.name) {
                    SharedExpandableText(
                        text = rule.value,
                        lineLimit = abilityTextLineLimit,
                        modifier = Modifier.padding(top = 2.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
        if (idx < rules.size - 1) {
            item(key = "rule_divider_$idx") { ForcesThinDivider() }
        }
    }
    // Rules are the last section, so this divider sits just above the read-only notes when those
    // are shown.
    item(key = "rules_section_divider") { ForcesSectionDivider() }
}
