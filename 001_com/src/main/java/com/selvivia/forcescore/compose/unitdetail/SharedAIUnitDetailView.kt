/*
 * Shows one unit as a single scrolling LazyColumn: a header banner, optional inline name and notes
 * editors, a pinned stats block, a weapons table, then upgrade, ability and rule sections, and
 * finally read-only notes. SharedAIUnitDetailView keeps the only mutable state, two remembered
 * editing flags. The header's edit callbacks set those flags, and the editor items read them back
 * and clear them. Each section is a LazyListScope extension that adds keyed items and ends with
 * its own divider. The caller leaves out any section whose filtered list is empty, so no empty
 * header or stray divider is drawn.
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
import com.selvivia.forcescore.compose.components.SharedStatPill
import com.selvivia.forcescore.compose.components.StatPillData
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.aeronauticaimperialis.AIUnit
import com.selvivia.forcesmodels.aeronauticaimperialis.AIUpgrade
import com.selvivia.forcesmodels.aeronauticaimperialis.AIWeaponInterface

import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.icons8_crowd
import forces.forcescore.generated.resources.icons8_gas_industry
import forces.forcescore.generated.resources.icons8_height
import forces.forcescore.generated.resources.icons8_speedometer
import forces.forcescore.generated.resources.icons8_steering_wheel
import forces.forcescore.generated.resources.icons8_u_turn
import forces.forcescore.generated.resources.stat_movement
import forces.forcescore.generated.resources.stat_wounds
import forces.forcescore.generated.resources.symbol_speed_24

/**
 * Compose Multiplatform detail view for Aeronautica Imperialis units.
 *
 * Renders the header banner, inline name/notes editors, aerospace stats,
 * the weapons table, upgrades, abilities and rules.
 *
 * Long ability and rule text uses SharedExpandableText.
 */
@Composable
fun SharedAIUnitDetailView(
    unit: AIUnit,
    headerLayout: HeaderBannerLayout? = HeaderBannerLayout.Compact,
    abilityTextLineLimit: Int = 0,
    onSaveName: ((String) -> Unit)? = null,
    onSaveNotes: ((String) -> Unit)? = null,
    onThumbnailTapped: (() -> Unit)? = null,
    thumbnailRefreshKey: Int = 0,
    thumbnailShape: Shape? = null,
    lazyListState: LazyListState = rememberLazyListState(),
    onSaveTag: ((String) -> Unit)? = null,
    menuItems: List<UnitMenuItem> = emptyList(),
    onEditNameTapped: (() -> Unit)? = null,
    customNotesSlot: @Composable (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Both flags are held with remember, so they survive recomposition but reset to false once
    // this view leaves composition. Setting either one recomposes the list and adds or changes the
    // matching editor item.
    var isEditingName by remember { mutableStateOf(false) }
    var isEditingNotes by remember { mutableStateOf(false) }
    // These setters are only handed to the header. The editors clear the flags themselves through
    // their save, cancel and editing-change callbacks.
    val startEditName: () -> Unit = { isEditingName = true }
    val startEditNotes: () -> Unit = { isEditingNotes = true }

    // Every item is given an explicit string key, and keys must be unique across the whole list.
    // That is why each section prefixes its per-index keys with its own name.
    LazyColumn(
        modifier = modifier,
        state = lazyListState,
    ) {
        item(key = "header") {
            // A caller-supplied onEditNameTapped takes priority. Otherwise the built-in name
            // editor is offered only when onSaveName exists. For example, with onEditNameTapped
            // null and onSaveName set, tapping edit sets isEditingName and the edit_name item
            // appears under the header. Notes editing is offered only when no custom notes slot
            // replaces the built-in editor.
            SharedHeaderBannerView(
                modifier = Modifier.fillMaxWidth(),
                unitName = unit.name,
                gameSystemName = unit.gameSystem.name,
                gameSystem = unit.gameSystem,
                customName = unit.customName,
                tag = unit.tag(),
                subtypeValues = unit.battlefieldRoles(),
                isChief = unit.isChief,
                primaryCostValue = unit.primaryCost,
                onSaveTag = onSaveTag,
                onEditNameTapped = onEditNameTapped ?: if (onSaveName != null) startEditName else null,
                onEditNotesTapped = if (customNotesSlot == null && onSaveNotes != null) startEditNotes else null,
                onThumbnailTapped = onThumbnailTapped,
                thumbnailRefreshKey = thumbnailRefreshKey,
                thumbnailShape = thumbnailShape,
                layout = headerLayout,
                menuItems = menuItems,
            )
        }

        // Both checks are needed. The flag can only turn true through startEditName, and without
        // onSaveName the editor would have nowhere to send its result.
        if (onSaveName != null && isEditingName) {
            item(key = "edit_name") {
                // Saving passes the name on and then closes the editor, while cancel only closes
                // it. Either way the item drops out on the next recomposition.
                InlineNameEditor(
                    currentCustomName = unit.customName,
                    defaultName = unit.name,
                    onSave = { name -> onSaveName(name); isEditingName = false },
                    onCancel = { isEditingName = false },
                )
            }
        }

        // This value is read once and shared by the editable and read-only notes branches. Those
        // branches exclude each other: the editor shows when onSaveNotes is set, the plain text
        // shows only when it is null, and neither shows when a slot is supplied.
        val customNotes = unit.customNotes()
        if (customNotesSlot == null && onSaveNotes != null) {
            item(key = "notes") {
                // The editor receives its editing state from here instead of owning it. onSave is
                // passed straight through and does not touch isEditingNotes, so leaving edit mode
                // depends on the editor calling onEditingChange.
                InlineNotesEditor(
                    currentNotes = customNotes,
                    onSave = onSaveNotes,
                    isEditing = isEditingNotes,
                    onEditingChange = { isEditingNotes = it },
                )
            }
        }

        // A sticky header keeps the stats pinned at the top while the weapons and later items
        // scroll beneath it. The opaque background stops those rows from showing through the
        // pinned block.
        stickyHeader(key = "stats") {
            AIStatsSection(
                unit = unit,
                modifier = Modifier.background(MaterialTheme.colorScheme.background),
            )
        }

        if (unit.allWeapons.isNotEmpty()) {
            aiWeaponsSection(weapons = unit.allWeapons)
        }

        // An upgrade gets a card only when it has abilities and no weapon. An upgrade that carries
        // a weapon is left out here even if it also has abilities.
        val upgradesWithContent = unit.upgrades.filter { it.abilities.isNotEmpty() && it.weapon == null }
        if (upgradesWithContent.isNotEmpty()) {
            aiUpgradesSection(upgrades = upgradesWithContent, abilityTextLineLimit = abilityTextLineLimit)
        }

        // The slot sits between upgrades and abilities. Supplying it also turns off both built-in
        // notes items, the editor and the read-only text.
        if (customNotesSlot != null) {
            item(key = "custom_notes_slot") { customNotesSlot() }
        }

        if (unit.allAbilities.isNotEmpty()) {
            aiAbilitiesSection(abilities = unit.allAbilities, abilityTextLineLimit = abilityTextLineLimit)
        }

        // Hidden rules are dropped before the emptiness check. If every rule is hidden, no rule
        // items or rule dividers are added.
        val visibleRules = unit.rules.filter { !it.isHidden }
        if (visibleRules.isNotEmpty()) {
            aiRulesSection(rules = visibleRules, abilityTextLineLimit = abilityTextLineLimit)
        }

        // Read-only notes are a fallback for callers that neither edit notes nor supply a slot.
        // Null notes add nothing.
        if (customNotesSlot == null && onSaveNotes == null && customNotes != null) {
            item(key = "notes_readonly") {
                Text(
                    text = customNotes,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                )
            }
        }
    }
}

// ── AI-specific stats section ─────────────────────────────────────────────────

@Composable
private fun AIStatsSection(unit: AIUnit, modifier: Modifier = Modifier) {
    // A ground asset gets only the Structure pill, and any other unit gets all nine. The two list
    // sizes are therefore 1 and 9.
    val stats = buildList {
        add(StatPillData(icon = Res.drawable.stat_wounds, label = "Structure", value = unit.structure))
        if (!unit.isGroundAsset) {
            add(StatPillData(icon = Res.drawable.icons8_crowd, label = "Transport", value = unit.transport))
            add(StatPillData(icon = Res.drawable.icons8_speedometer, label = "Throttle", value = unit.throttle))
            add(StatPillData(icon = Res.drawable.stat_movement, label = "Min Speed", value = unit.minSpeed))
            add(StatPillData(icon = Res.drawable.symbol_speed_24, label = "Max Speed", value = unit.maxSpeed))
            add(StatPillData(icon = Res.drawable.icons8_u_turn, label = "Ace Maneuvers", value = unit.aceManeuvers))
            add(StatPillData(icon = Res.drawable.icons8_steering_wheel, label = "Handling", value = unit.handling))
            add(StatPillData(icon = Res.drawable.icons8_height, label = "Max Altitude", value = unit.maxAltitude))
            add(StatPillData(icon = Res.drawable.icons8_gas_industry, label = "Fuel", value = unit.fuel))
        }
    }
    // With 9 pills and 3 columns the grid has three rows. A ground asset has 1 pill in 1 column,
    // so it gets one row.
    val columns = if (unit.isGroundAsset) 1 else 3
    Column(modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        // chunked makes rows of up to the column count. With the current sizes of 9 over 3 and 1
        // over 1, every row is full and the spacer loop adds nothing. A new stat that breaks the
        // multiple would leave a short final row.
        stats.chunked(columns).forEach { rowStats ->
            Row(modifier = Modifier.fillMaxWidth()) {
                // Each pill takes weight 1, so the pills in a row split its width equally.
                rowStats.forEach { stat ->
                    SharedStatPill(
                        stat.icon,
                        stat.label,
                        stat.value,
                        modifier = Modifier
                            .weight(1f)
                            .padding(vertical = 2.dp),
                    )
                }
                // Pad short rows so pills keep the same width
                repeat(columns - rowStats.size) {
                    // Each spacer takes the same weight as one pill, so it fills exactly one
                    // missing cell.
                    Spacer(Modifier.weight(1f))
                }
            }
        }
        // The divider belongs to the sticky item, so it stays pinned with the stats and marks
        // where scrolled content starts.
        Spacer(Modifier.height(4.dp))
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f))
    }
}

// ── AI weapons section (table layout) ────────────────────────────────────────

private fun LazyListScope.aiWeaponsSection(weapons: List<AIWeaponInterface>) {
    // The header weights, 0.22, 0.10, 0.12, 0.10, 0.10 and 0.36, add up to 1.0. Each data row
    // reuses the same weights in the same order, so any column change must be made in both places
    // or the columns will stop lining up.
    item(key = "weapons_header") {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.primaryContainer)
                .padding(horizontal = 8.dp, vertical = 4.dp),
        ) {
            AIWeaponColumnHeader("Weapon", Modifier.weight(0.22f), TextAlign.Start)
            AIWeaponColumnHeader("Arc", Modifier.weight(0.10f))
            AIWeaponColumnHeader("FPR", Modifier.weight(0.12f))
            AIWeaponColumnHeader("Dmg", Modifier.weight(0.10f))
            AIWeaponColumnHeader("Ammo", Modifier.weight(0.10f))
            AIWeaponColumnHeader("Special", Modifier.weight(0.36f), TextAlign.Start)
        }
    }

    // Keys are based on list position, so two weapons with the same name do not collide.
    // Reordering the list, however, changes which item each key refers to.
    weapons.forEachIndexed { index, w ->
        item(key = "weapon_$index") {
            Column {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weapon name + count badge
                    Column(modifier = Modifier.weight(0.22f)) {
                        // The multiplier badge appears only for counts above 1, so a single weapon
                        // shows just its name.
                        if (w.count > 1) {
                            Text(
                                text = "×${w.count}",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.primary,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                        Text(w.name, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface)
                    }
                    // Arc and special text use the smaller body style. Special is left-aligned in
                    // the widest column because its text can wrap over several lines.
                    Text(w.fireArc, modifier = Modifier.weight(0.10f), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurface, textAlign = TextAlign.Center)
                    Text(w.FPR, modifier = Modifier.weight(0.12f), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface, textAlign = TextAlign.Center)
                    Text(w.damage, modifier = Modifier.weight(0.10f), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface, textAlign = TextAlign.Center)
                    Text(w.ammo, modifier = Modifier.weight(0.10f), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface, textAlign = TextAlign.Center)
                    Text(w.special, modifier = Modifier.weight(0.36f), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurface)
                }
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 8.dp),
                    color = MaterialTheme.colorScheme.outline.copy(alpha = 0.12f),
                )
            }
        }
    }

    // This divider closes the table, separating the last weapon row from whatever section follows.
    item(key = "weapons_section_divider") { HorizontalDivider() }
}

/**
 * Header cells default to centered text. The weapon and special headers pass Start so that they
 * line up with their left-aligned cells below.
 */
@Composable
private fun AIWeaponColumnHeader(
    text: String,
    modifier: Modifier,
    textAlign: TextAlign = TextAlign.Center,
) {
    Text(
        text = text,
        modifier = modifier,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.onPrimaryContainer,
        textAlign = textAlign,
    )
}

// ── AI upgrades section ──────────────────────────────────────────────────────

private fun LazyListScope.aiUpgradesSection(upgrades: List<AIUpgrade>, abilityTextLineLimit: Int) {
    // The section title is its own item, so it scrolls independently of the upgrade cards.
    item(key = "upgrades_header") {
        Text(
            text = "Upgrades",
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        )
    }

    // A divider is added only between upgrades, where index is less than size minus 1. For
    // example, three upgrades get dividers after indexes 0 and 1, and the section divider follows
    // the last card, so no line is doubled.
    upgrades.forEachIndexed { index, upgrade ->
        item(key = "upgrade_$index") {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 6.dp),
            ) {
                Text(
                    text = upgrade.name,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Medium,
                    color = MaterialTheme.colorScheme.primary,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
                // An ability with a blank name shows only its text, and the name row is skipped.
                upgrade.abilities.forEach { ability ->
                    if (ability.name.isNotBlank()) {
                        Text(
                            text = ability.name,
                            fontWeight = FontWeight.Medium,
                            style = MaterialTheme.typography.labelMedium,
                            modifier = Modifier.padding(top = 4.dp),
                        )
                    }
                    // The text is hidden when it is blank or merely repeats the name, so a
                    // name-only entry is not printed twice. The line limit is passed through
                    // unchanged to the expandable text.
                    if (ability.value.isNotBlank() && ability.value != ability.name) {
                        SharedExpandableText(
                            text = ability.value,
                            lineLimit = abilityTextLineLimit,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(top = 2.dp),
                        )
                    }
                }
            }
        }
        // This key shares the upgrade_ prefix but adds divider_, so it can never equal a card key.
        if (index < upgrades.size - 1) item(key = "upgrade_divider_$index") { HorizontalDivider() }
    }

    item(key = "upgrades_section_divider") { HorizontalDivider() }
}

// ── AI abilities section ─────────────────────────────────────────────────────

private fun LazyListScope.aiAbilitiesSection(abilities: List<AbilityInterface>, abilityTextLineLimit: Int) {
    // The index alone already makes these keys unique within the list, and the id is appended as
    // well.
    abilities.forEachIndexed { index, ability ->
        item(key = "ability_${index}_${ability.id}") {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            ) {
                // Unlike the upgrade cards, the ability name is always shown here, even when it is
                // blank.
                Text(
                    text = ability.name,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Medium,
                )
                // This uses the same rule as the upgrade text: the body is hidden when it is blank
                // or equals the name.
                if (ability.value.isNotBlank() && ability.value != ability.name) {
                    SharedExpandableText(
                        text = ability.value,
                        lineLimit = abilityTextLineLimit,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
            }
        }
        // As with upgrades, dividers go only between abilities, and the section divider below
        // closes the last one.
        if (index < abilities.size - 1) item(key = "ability_divider_$index") { HorizontalDivider() }
    }

    item(key = "abilities_section_divider") { HorizontalDivider() }
}

// ── AI rules section ─────────────────────────────────────────────────────────

private fun LazyListScope.aiRulesSection(rules: List<RuleInterface>, abilityTextLineLimit: Int) {
    // Rules follow the same layout and key scheme as abilities, with a rule_ prefix so the keys
    // stay distinct from ability keys.
    rules.forEachIndexed { index, rule ->
        item(key = "rule_${index}_${rule.id}") {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            ) {
                Text(
                    text = rule.name,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Medium,
                )
                // The rule body is shown only when it adds text beyond the name. The line limit is
                // shared with abilities and upgrades.
                if (rule.value.isNotBlank() && rule.value != rule.name) {
                    SharedExpandableText(
                        text = rule.value,
                        lineLimit = abilityTextLineLimit,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
            }
        }
        // A divider goes only between rules. Three rules produce dividers after indexes 0 and 1.
        if (index < rules.size - 1) item(key = "rule_divider_$index") { HorizontalDivider() }
    }

    // This is the last divider the list adds, unless the read-only notes item follows it.
    item(key = "rules_section_divider") { HorizontalDivider() }
}
