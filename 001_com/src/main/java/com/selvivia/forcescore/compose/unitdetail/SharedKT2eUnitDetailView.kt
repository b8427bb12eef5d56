/*
 * Renders one unit's detail screen as a single scrolling lazy list. The order is a header banner,
 * optional inline name and notes editors, pinned characteristics, then weapons, actions, upgrades,
 * an optional caller notes slot, abilities, rules, keywords and read-only notes. Two local flags,
 * set from the header's edit callbacks and cleared by the editors, decide whether the editors
 * appear. Each section builder is a LazyListScope extension that adds keyed items and closes with
 * its own divider item. So keys must stay unique across all builders, and a section is only called
 * when it has content.
 */
package com.selvivia.forcescore.compose.unitdetail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import com.selvivia.forcescore.compose.components.SharedMarkdownText
import com.selvivia.forcescore.compose.components.SharedStatPillRow
import com.selvivia.forcescore.compose.components.StatPillData
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.killteam2e.KT2eUnit
import com.selvivia.forcesmodels.killteam2e.KTUpgrade
import com.selvivia.forcesmodels.killteam2e.KTWeapon

import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.stat_movement
import forces.forcescore.generated.resources.stat_save
import forces.forcescore.generated.resources.stat_wounds

/**
 * KT2e unit detail view: header banner, sticky stats, weapons, actions,
 * upgrades, abilities, rules, keywords and notes in a single LazyColumn.
 */
@Composable
fun SharedKT2eUnitDetailView(
    unit: KT2eUnit,
    headerLayout: HeaderBannerLayout? = HeaderBannerLayout.Compact,
    abilityTextLineLimit: Int = 0,
    onSaveName: ((String) -> Unit)? = null,
    onSaveNotes: ((String?) -> Unit)? = null,
    onThumbnailTapped: (() -> Unit)? = null,
    thumbnailRefreshKey: Int = 0,
    thumbnailShape: Shape? = null,
    lazyListState: LazyListState = rememberLazyListState(),
    onSaveTag: ((String?) -> Unit)? = null,
    menuItems: List<UnitMenuItem> = emptyList(),
    onEditNameTapped: (() -> Unit)? = null,
    customNotesSlot: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Set true only by the header's edit-name callback, and only when the caller passes onSaveName
    // but no onEditNameTapped. Saving or cancelling in InlineNameEditor sets it back to false.
    var isEditingName by remember { mutableStateOf(false) }
    // Shared by two writers: the header's edit-notes callback sets it true, and InlineNotesEditor
    // reports every change back through onEditingChange.
    var isEditingNotes by remember { mutableStateOf(false) }

    // The list state comes from the caller, so the scroll position can be kept or driven outside
    // this composable. Every item gets a fixed or index-based key.
    LazyColumn(
        modifier = modifier,
        state = lazyListState
    ) {
        // Header banner
        item(key = "header") {
            // The flags for terrain, endless spell and incarnate are always false here, and there
            // is no secondary cost. The edit-name callback has three outcomes. A caller-supplied
            // onEditNameTapped wins. Otherwise, a non-null onSaveName gives a local toggle.
            // Otherwise it is null. The edit-notes callback is only wired when notes are edited
            // inline, which means no custom slot and a non-null onSaveNotes.
            SharedHeaderBannerView(
                unitName = unit.name,
                customName = unit.customName,
                isChief = unit.isChief,
                isTerrain = false,
                isEndlessSpell = false,
                isIncarnate = false,
                subtypeValues = unit.battlefieldRoles(),
                primaryCostValue = unit.primaryCost,
                secondaryCostValue = null,
                gameSystem = unit.gameSystem,
                gameSystemName = unit.gameSystem.name,
                tag = unit.tag(),
                onSaveTag = onSaveTag,
                onEditNameTapped = onEditNameTapped
                    ?: if (onSaveName != null) ({ isEditingName = true }) else null,
                onEditNotesTapped = if (customNotesSlot == null && onSaveNotes != null)
                    ({ isEditingNotes = true }) else null,
                onThumbnailTapped = onThumbnailTapped,
                thumbnailRefreshKey = thumbnailRefreshKey,
                thumbnailShape = thumbnailShape,
                menuItems = menuItems,
                layout = headerLayout,
                modifier = Modifier.fillMaxWidth()
            )
        }

        // Edit name section
        if (onSaveName != null && isEditingName) {
            // This item exists only while editing. If the caller handles renaming through
            // onEditNameTapped, nothing here sets isEditingName, so this editor never appears.
            // onSave forwards the new name first and then closes the editor.
            item(key = "edit_name") {
                InlineNameEditor(
                    currentCustomName = unit.customName,
                    defaultName = unit.name,
                    onSave = { newName ->
                        onSaveName(newName)
                        isEditingName = false
                    },
                    onCancel = { isEditingName = false }
                )
            }
        }

        // Edit notes section
        val notes = unit.customNotes()
        // Notes have three mutually exclusive presentations. With a customNotesSlot, the slot is
        // shown after upgrades. Otherwise, with onSaveNotes, this editable item is shown near the
        // top. Otherwise, if notes is non-null, read-only text is shown at the very end.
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

        // Sticky characteristics
        stickyHeader(key = "stats") {
            // The stats stay pinned at the top while the rest scrolls under them. The opaque
            // background keeps the scrolled items from showing through the pinned row.
            KT2eStatsSection(unit, modifier = Modifier.background(MaterialTheme.colorScheme.background))
        }

        // Weapons section
        if (unit.weapons.isNotEmpty()) {
            // Section builders are only called for non-empty input, because each one always emits
            // a header and/or a trailing divider.
            kt2eWeaponsSection(unit.weapons)
        }

        // Actions
        if (unit.actions.isNotEmpty()) {
            kt2eActionsSection(unit)
        }

        // Upgrades with equipment/rules (skip weapon-only upgrades)
        val hasUpgradeContent = unit.upgrades.any { u ->
            !u.onlyContainsWeapon() && (u.uniqueRules.isNotEmpty() || u.equipment.isNotEmpty())
        }
        // This predicate must match the per-upgrade filter inside kt2eUpgradesSection. If the two
        // drift apart, the UPGRADES header and divider could render with no rows under them.
        if (hasUpgradeContent) {
            kt2eUpgradesSection(unit)
        }

        // Custom notes slot
        if (customNotesSlot != null) {
            // The caller's notes content is placed between upgrades and abilities, not at the end
            // where read-only notes go.
            item(key = "custom_notes_slot") {
                customNotesSlot()
            }
        }

        // Abilities
        if (unit.allAbilities.isNotEmpty()) {
            // The same line limit is handed to both abilities and rules, and passed on unchanged
            // to SharedExpandableText.
            kt2eAbilitiesSection(unit.allAbilities, abilityTextLineLimit)
        }

        // Rules (unit-level)
        val visibleRules = unit.rules.filter { !it.isHidden }
        // Hidden rules are removed before the emptiness check. So a unit whose rules are all
        // hidden gets no rules section and no stray divider.
        if (visibleRules.isNotEmpty()) {
            kt2eRulesSection(visibleRules, abilityTextLineLimit)
        }

        // Keywords
        if (unit.keywords.isNotEmpty()) {
            // Keywords are read from the whole unit by SharedUnitKeywordsView, not from this list.
            item(key = "keywords") {
                SharedUnitKeywordsView(unit = unit)
            }
        }

        // Read-only notes
        if (customNotesSlot == null && onSaveNotes == null && notes != null) {
            // This is the fallback when there is no way to edit notes at all. Null notes produce
            // no item, while an empty string would still add one.
            item(key = "notes_readonly") {
                Text(
                    text = notes,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

// ── Stats Section ────────────────────────────────────────────────────

@Composable
private fun KT2eStatsSection(unit: KT2eUnit, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so the background from the sticky header covers the full
    // width, including the horizontal padding.
    Column(modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        // Core stats row
        SharedStatPillRow(
            stats = listOf(
                StatPillData(Res.drawable.stat_movement, "MOVE", unit.movement),
                StatPillData(icon = null, label = "APL", value = unit.actionPointLimit),
                StatPillData(icon = null, label = "GA", value = unit.groupActivation),
                StatPillData(icon = null, label = "DF", value = unit.defence),
                StatPillData(icon = Res.drawable.stat_save, label = "SV", value = unit.save),
                StatPillData(icon = Res.drawable.stat_wounds, label = "W", value = unit.wounds)
            )
        )
        // A small gap and a faint divider (25% outline alpha) separate the pinned stats from the
        // content scrolling beneath.
        Spacer(modifier = Modifier.height(4.dp))
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f))
    }
}

// ── Weapons Section ──────────────────────────────────────────────────

private fun LazyListScope.kt2eWeaponsSection(weapons: List<KTWeapon>) {
    // The six header weights add up to 1.0: 0.26 + 0.09 + 0.13 + 0.11 + 0.25 + 0.16. Each must
    // equal the weight of the matching cell in the weapon rows so the columns line up. Change both
    // places together.
    item(key = "weapons_header") {
        // Column headers, weighted like the weapon rows below
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.primaryContainer)
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            KT2eWeaponColumnHeader("NAME", Modifier.weight(0.26f))
            KT2eWeaponColumnHeader("A", Modifier.weight(0.09f))
            KT2eWeaponColumnHeader("BS/WS", Modifier.weight(0.13f))
            KT2eWeaponColumnHeader("D", Modifier.weight(0.11f))
            KT2eWeaponColumnHeader("SR", Modifier.weight(0.25f))
            KT2eWeaponColumnHeader("!", Modifier.weight(0.16f))
        }
    }

    // Keys are positional (weapon_0, weapon_1, ...), so item identity follows list order rather
    // than the weapon itself.
    weapons.forEachIndexed { index, weapon ->
        item(key = "weapon_$index") {
            Column(modifier = Modifier) {
                // Weapon stat row
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Name, attacks, skill and damage are plain text. Only the name column is
                    // left-aligned.
                    Text(
                        text = weapon.name,
                        modifier = Modifier.weight(0.26f),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Text(
                        text = weapon.attacks,
                        modifier = Modifier.weight(0.09f),
                        color = MaterialTheme.colorScheme.onSurface,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Text(
                        text = weapon.ballisticSlashWeaponSkill,
                        modifier = Modifier.weight(0.13f),
                        color = MaterialTheme.colorScheme.onSurface,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Text(
                        text = weapon.damage,
                        modifier = Modifier.weight(0.11f),
                        color = MaterialTheme.colorScheme.onSurface,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // The special-rules and critical-hit columns go through the markdown renderer
                    // at a smaller style, because these strings may hold formatting and run longer
                    // than the numeric columns.
                    SharedMarkdownText(
                        markdown = weapon.specialRules,
                        modifier = Modifier.weight(0.25f),
                        style = MaterialTheme.typography.bodySmall
                    )
                    SharedMarkdownText(
                        markdown = weapon.criticalHitsRules,
                        modifier = Modifier.weight(0.16f),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Each weapon row, including the last, ends with a faint inset divider (12%
                // alpha). The stronger section divider below then follows.
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 8.dp),
                    color = MaterialTheme.colorScheme.outline.copy(alpha = 0.12f)
                )
            }
        }
    }

    // The section divider has vertical padding only, so it spans the full list width, unlike the
    // inset row dividers.
    item(key = "weapons_section_divider") {
        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
    }
}

/**
 * The caller passes the weight through the modifier, because Modifier.weight is only available
 * inside the Row scope at the call site.
 */
@Composable
private fun KT2eWeaponColumnHeader(text: String, modifier: Modifier) {
    Text(
        text = text,
        modifier = modifier,
        color = MaterialTheme.colorScheme.onPrimaryContainer,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.labelSmall
    )
}

// ── Actions Section ──────────────────────────────────────────────────

private fun LazyListScope.kt2eActionsSection(unit: KT2eUnit) {
    // This header is centered and in the primary color. The UPGRADES header uses the same style.
    item(key = "actions_header") {
        Text(
            text = "ACTIONS",
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelSmall
        )
    }

    // Actions use positional keys, and dividers go only between entries. For three actions,
    // dividers follow indices 0 and 1 but not 2, and then the section divider closes the list.
    unit.actions.forEachIndexed { index, action ->
        item(key = "action_$index") {
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
                Text(
                    text = action.name,
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelLarge
                )
                // A blank action body is skipped, so the item shows just its name.
                if (action.value.isNotBlank()) {
                    SharedMarkdownText(
                        markdown = action.value,
                        modifier = Modifier.padding(top = 4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }

        // The last index is size - 1, so no inset divider is added after the final action. This
        // avoids a doubled line next to the section divider.
        if (index < unit.actions.size - 1) {
            item(key = "action_divider_$index") {
                HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))
            }
        }
    }

    item(key = "actions_section_divider") {
        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
    }
}

// ── Upgrades Section ─────────────────────────────────────────────────

private fun LazyListScope.kt2eUpgradesSection(unit: KT2eUnit) {
    // The caller checks first that at least one upgrade will produce a row, so this header is
    // never left on its own.
    item(key = "upgrades_header") {
        Text(
            text = "UPGRADES",
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelSmall
        )
    }

    // return@forEachIndexed skips to the next upgrade, like continue. Skipped entries keep their
    // original index in the key. If upgrade 0 holds only a weapon and upgrade 1 has rules, the
    // only key emitted is upgrade_1.
    unit.upgrades.forEachIndexed { index, upgrade ->
        if (upgrade.onlyContainsWeapon()) return@forEachIndexed
        // An upgrade that is not weapon-only but has neither unique rules nor equipment adds no
        // item either. Unlike actions and abilities, upgrades get no dividers between them.
        if (upgrade.uniqueRules.isNotEmpty() || upgrade.equipment.isNotEmpty()) {
            item(key = "upgrade_$index") {
                KT2eUpgradeItem(upgrade)
            }
        }
    }

    item(key = "upgrades_section_divider") {
        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
    }
}

/**
 * Lays out one upgrade: a centered title row with an optional points badge, then its unique rules,
 * then equipment descriptions, stacked in one column.
 */
@Composable
private fun KT2eUpgradeItem(upgrade: KTUpgrade) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
        // Header row with points badge and name
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The badge appears only for a positive cost. For 5 points it reads "5 pts", while 0
            // or negative shows the name alone.
            if (upgrade.points > 0) {
                Text(
                    text = "${upgrade.points} pts",
                    modifier = Modifier
                        .background(
                            MaterialTheme.colorScheme.primary,
                            MaterialTheme.shapes.small
                        )
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    style = MaterialTheme.typography.labelSmall
                )
                // A Spacer with end padding and no content takes 8dp of width, which serves as the
                // gap between badge and name.
                Spacer(modifier = Modifier.padding(end = 8.dp))
            }
            Text(
                text = upgrade.name,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelLarge
            )
        }

        // Unique rules
        upgrade.uniqueRules.forEach { rule ->
            if (rule.name.isNotBlank()) {
                // A rule's name and its body are checked separately, so a rule can show only a
                // title, only text, both, or nothing.
                Text(
                    text = rule.name,
                    modifier = Modifier.padding(top = 4.dp),
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.labelMedium
                )
            }
            if (rule.value.isNotBlank()) {
                SharedMarkdownText(
                    markdown = rule.value,
                    modifier = Modifier.padding(top = 2.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        // Equipment
        upgrade.equipment.forEach { equipment ->
            if (equipment.description.isNotBlank()) {
                // Only the description of each equipment entry is shown. Entries with a blank
                // description add nothing.
                SharedMarkdownText(
                    markdown = equipment.description,
                    modifier = Modifier.padding(top = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

// ── Abilities Section ────────────────────────────────────────────────

private fun LazyListScope.kt2eAbilitiesSection(
    abilities: List<AbilityInterface>,
    abilityTextLineLimit: Int = 0
) {
    // The key combines the index and the ability id, so repeated ids still give unique keys. For
    // example, two abilities with id "x" become ability_0_x and ability_1_x.
    abilities.forEachIndexed { index, ability ->
        item(key = "ability_${index}_${ability.id}") {
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                Text(
                    text = ability.name,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.labelLarge
                )
                // The body is hidden when it is blank or exactly equals the name, so an ability
                // whose text repeats its title shows only the title.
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

        // As in actions, inset dividers separate abilities but do not follow the last one. With a
        // single ability, there is only the section divider.
        if (index < abilities.size - 1) {
            item(key = "ability_divider_$index") {
                HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))
            }
        }
    }

    // Added unconditionally once this builder runs, which is why the caller skips the builder for
    // an empty list.
    item(key = "abilities_section_divider") {
        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
    }
}

// ── Rules Section ────────────────────────────────────────────────────

private fun LazyListScope.kt2eRulesSection(
    rules: List<RuleInterface>,
    abilityTextLineLimit: Int = 0
) {
    // Uses the same index-plus-id keys as abilities with a different prefix, so a rule and an
    // ability with the same id and index never collide.
    rules.forEachIndexed { index, rule ->
        item(key = "rule_${index}_${rule.id}") {
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                Text(
                    text = rule.name,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.labelLarge
                )
                // Same rule as abilities: text that is blank or equals the rule name is not
                // repeated under the title.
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

        // Dividers go only between rules. Index size - 1 gets none before the closing section
        // divider.
        if (index < rules.size - 1) {
            item(key = "rule_divider_$index") {
                HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))
            }
        }
    }

    // This is the last divider before keywords and read-only notes, which are added by the main
    // composable after this builder returns.
    item(key = "rules_section_divider") {
        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
    }
}
