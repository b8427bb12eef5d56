/*
 * Builds a Trench Crusade unit detail screen as one LazyColumn: a header banner, optional inline
 * name and notes editors, a sticky stat row, weapon and battlekit tables, an optional
 * caller-supplied notes slot, abilities, visible rules, keywords and read-only notes. Two
 * remembered booleans in the top composable hold the name and notes editing state; the header's
 * edit callbacks set them, and the editors clear them again. The section helpers are LazyListScope
 * extensions that add keyed items, so every key must be unique across the whole list, which is why
 * each section prefixes its keys. The weapon and battlekit sections share one column header and
 * one row composable.
 */
package com.selvivia.forcescore.compose.unitdetail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.compose.components.SharedExpandableText
import com.selvivia.forcescore.compose.forcelist.buildChaosGodTags
import com.selvivia.forcescore.compose.forcelist.buildGameSpecificTags
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.trenchcrusade.TCBattlekit
import com.selvivia.forcesmodels.trenchcrusade.TCUnit
import com.selvivia.forcesmodels.trenchcrusade.TCWeapon

/**
 * Renders the full unit detail list. The notes area takes at most one of three forms, chosen by
 * the callers' arguments. If customNotesSlot is set, the slot is shown and no notes editing is
 * offered. If only onSaveNotes is set, an inline notes editor is shown. If neither is set and the
 * unit has notes, a read-only card is shown. Name editing is offered only through onEditNameTapped
 * or onSaveName.
 */
@Composable
fun SharedTrenchCrusadeUnitDetailView(
    unit: TCUnit,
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
    onEditNameTapped: (() -> Unit)? = null,
    customNotesSlot: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Set by the header's edit-name action. It has an effect only when onSaveName is non-null,
    // because the editor item below checks both.
    var isEditingName by remember { mutableStateOf(false) }
    // Passed into InlineNotesEditor, which reports changes back through onEditingChange. The
    // header can also set it to true.
    var isEditingNotes by remember { mutableStateOf(false) }

    // The item-building lambda is remembered on every input it uses, so it is rebuilt only when
    // one of them changes. The two editing flags are not in this key list; they are read as state
    // inside the lambda, not captured as values.
    val content: LazyListScope.() -> Unit = remember(unit, onSaveTag, onEditNameTapped, onSaveName, customNotesSlot, onSaveNotes, onThumbnailTapped, thumbnailRefreshKey, thumbnailShape, menuItems, abilityTextLineLimit, headerLayout) {{
        // Shared header banner
        item(key = "header") {
            val name = unit.name

            // Resolve the displayed name
            val customDisplayName = unit.customName
            // A caller-supplied onEditNameTapped takes precedence. If it is null and onSaveName is
            // set, tapping edit sets isEditingName, which adds the "edit_name" item below. If both
            // are null, the header gets null and offers no name editing.
            val resolvedOnEditNameTapped: (() -> Unit)? = onEditNameTapped ?: if (onSaveName != null) remember { { isEditingName = true } } else null
            // The header gets a notes-edit action only when the inline notes editor is in use.
            // When a custom slot is supplied, or there is no save callback, it gets null.
            val resolvedOnEditNotesTapped: (() -> Unit)? = if (customNotesSlot == null && onSaveNotes != null) remember { { isEditingNotes = true } } else null

            SharedHeaderBannerView(
                unitName = name,
                customName = customDisplayName,
                isChief = unit.isChief,
                isTerrain = unit.isTerrain,
                isEndlessSpell = unit.isEndlessSpell,
                isIncarnate = unit.isIncarnate,
                subtypeValues = unit.battlefieldRoles(),
                chaosGodTags = buildChaosGodTags(unit),
                gameSpecificTags = buildGameSpecificTags(unit),
                primaryCostValue = unit.primaryCost,
                secondaryCostValue = unit.secondaryCost,
                gameSystem = unit.gameSystem,
                gameSystemName = unit.gameSystem.name,
                tag = unit.tag(),
                onSaveTag = if (onSaveTag != null) onSaveTag else null,
                onEditNameTapped = resolvedOnEditNameTapped,
                onEditNotesTapped = resolvedOnEditNotesTapped,
                onThumbnailTapped = onThumbnailTapped,
                thumbnailRefreshKey = thumbnailRefreshKey,
                thumbnailShape = thumbnailShape,
                menuItems = menuItems,
                layout = headerLayout,
                modifier = Modifier.fillMaxWidth()
            )
        }

        // Save and cancel both clear the flag, so the editor item leaves the list once editing
        // ends. Saving passes the entered text to onSaveName first.
        if (onSaveName != null && isEditingName) {
            item(key = "edit_name") {
                InlineNameEditor(currentCustomName = unit.customName, defaultName = unit.name, onSave = { onSaveName(it); isEditingName = false }, onCancel = { isEditingName = false })
            }
        }

        // Read once here and used by both the editable notes path and the read-only notes path.
        val notes = unit.customNotes()

        val hasCustomNotes = customNotesSlot != null
        // The editable notes item appears only when no custom slot replaces it. The slot itself is
        // placed further down, after the battlekit section, not here.
        if (!hasCustomNotes && onSaveNotes != null) {
            item(key = "notes") {
                InlineNotesEditor(currentNotes = notes, onSave = onSaveNotes, isEditing = isEditingNotes, onEditingChange = { isEditingNotes = it })
            }
        }

        // Stats section sticks to the top while scrolling
        stickyHeader(key = "stats") {
            // The sticky header is drawn over the items that scroll beneath it. The opaque
            // background stops those rows from showing through the stat row.
            TCStatsSection(unit = unit, modifier = Modifier.background(MaterialTheme.colorScheme.background))
        }

        // An empty list adds nothing to the screen, including the section title, the column header
        // and the divider.
        if (unit.allWeapons.isNotEmpty()) {
            tcWeaponsSection(unit.allWeapons)
        }
        if (unit.allBattlekit.isNotEmpty()) {
            tcBattlekitSection(unit.allBattlekit)
        }

        if (customNotesSlot != null) {
            item(key = "custom_notes_slot") { customNotesSlot() }
        }

        if (unit.abilities.isNotEmpty()) {
            tcAbilitiesSection(unit.abilities, abilityTextLineLimit)
        }

        // Hidden rules are removed before the emptiness check. A unit whose rules are all hidden
        // therefore gets no rules section at all.
        val visibleRules = unit.rules.filter { !it.isHidden }
        if (visibleRules.isNotEmpty()) {
            tcRulesSection(visibleRules, abilityTextLineLimit)
        }

        // One keywords item is shown if either plain keywords or keyword groups exist.
        if (unit.keywords.isNotEmpty() || unit.keywordGroups.isNotEmpty()) {
            item(key = "keywords") { SharedUnitKeywordsView(unit) }
        }

        // This is the fallback when neither the slot nor the editor is used. A null value from
        // customNotes() adds no item.
        if (customNotesSlot == null && onSaveNotes == null && notes != null) {
            item(key = "notes_readonly") {
                Card(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.3f))
                ) {
                    Text(text = notes, modifier = Modifier.padding(12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontStyle = FontStyle.Italic, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }}

    // The caller can pass lazyListState to keep or control the scroll position from outside.
    LazyColumn(modifier = modifier, state = lazyListState, content = content)
}

@Composable
private fun TCStatsSection(unit: TCUnit, modifier: Modifier = Modifier) {
    // Both rows use the same weights, 0.22 + 0.20 + 0.20 + 0.18 + 0.20 = 1.00, so each header
    // lines up over its value. A change to one row's weight must be made in the other row too.
    Column(modifier = modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth()
                .background(MaterialTheme.colorScheme.primaryContainer)
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TCStatHeader("Movement", Modifier.weight(0.22f))
            TCStatHeader("Ranged", Modifier.weight(0.20f))
            TCStatHeader("Melee", Modifier.weight(0.20f))
            TCStatHeader("Armour", Modifier.weight(0.18f))
            TCStatHeader("Base", Modifier.weight(0.20f))
        }

        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A blank stat is shown as "-" so the cell is never empty.
            TCStatCell(unit.movement.ifBlank { "-" }, Modifier.weight(0.22f))
            TCStatCell(unit.ranged.ifBlank { "-" }, Modifier.weight(0.20f))
            TCStatCell(unit.melee.ifBlank { "-" }, Modifier.weight(0.20f))
            TCStatCell(unit.armour.ifBlank { "-" }, Modifier.weight(0.18f))
            TCStatCell(unit.base.ifBlank { "-" }, Modifier.weight(0.20f))
        }

        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f))
    }
}

/**
 * A single-line, centred header label, also used by the weapon and battlekit column header.
 */
@Composable
private fun TCStatHeader(text: String, modifier: Modifier) {
    Text(
        text = text,
        modifier = modifier,
        color = MaterialTheme.colorScheme.onPrimaryContainer,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        maxLines = 1,
        style = MaterialTheme.typography.labelSmall
    )
}

@Composable
private fun TCStatCell(value: String, modifier: Modifier) {
    Text(
        text = value,
        modifier = modifier,
        color = MaterialTheme.colorScheme.onSurface,
        textAlign = TextAlign.Center,
        maxLines = 1,
        style = MaterialTheme.typography.bodyMedium
    )
}

/**
 * Adds a title, a column header, one item per weapon and a closing divider. Keys use the list
 * position, such as "tc_weapon_0", so an item's identity follows its index. The "tc_weapon" prefix
 * keeps these keys apart from the battlekit keys, since both sections share one list.
 */
private fun LazyListScope.tcWeaponsSection(weapons: List<TCWeapon>) {
    item(key = "tc_weapons_header") {
        Text(
            text = "Weapons",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall
        )
    }
    item(key = "tc_weapons_columns") {
        TCWeaponLikeColumnHeader()
    }

    weapons.forEachIndexed { index, weapon ->
        item(key = "tc_weapon_$index") {
            TCWeaponLikeRow(
                name = weapon.name,
                type = weapon.type,
                range = weapon.range,
                keywords = weapon.keywords,
                rules = weapon.rules,
            )
        }
    }

    item(key = "tc_weapons_section_divider") {
        HorizontalDivider()
    }
}

/**
 * Follows the same structure as the weapons section and reuses its header and row. The
 * "tc_battlekit" prefixes stop its keys from clashing with weapon keys at the same index.
 */
private fun LazyListScope.tcBattlekitSection(battlekit: List<TCBattlekit>) {
    item(key = "tc_battlekit_header") {
        Text(
            text = "Battlekit",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall
        )
    }
    item(key = "tc_battlekit_columns") {
        TCWeaponLikeColumnHeader()
    }

    battlekit.forEachIndexed { index, item ->
        item(key = "tc_battlekit_$index") {
            TCWeaponLikeRow(
                name = item.name,
                type = item.type,
                range = item.range,
                keywords = item.keywords,
                rules = item.rules,
            )
        }
    }

    item(key = "tc_battlekit_section_divider") {
        HorizontalDivider()
    }
}

/**
 * The weights 0.30 + 0.18 + 0.15 + 0.37 = 1.00 match the column weights in TCWeaponLikeRow. The
 * two must change together to stay aligned.
 */
@Composable
private fun TCWeaponLikeColumnHeader() {
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(MaterialTheme.colorScheme.primaryContainer)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        TCStatHeader("Name", Modifier.weight(0.30f))
        TCStatHeader("Type", Modifier.weight(0.18f))
        TCStatHeader("Range", Modifier.weight(0.15f))
        TCStatHeader("Keywords", Modifier.weight(0.37f))
    }
}

/**
 * The name is shown as given, while a blank type, range or keywords value becomes "-". The rules
 * line appears only when it is not blank. A thin divider follows every row, including the last,
 * before the section's own full divider.
 */
@Composable
private fun TCWeaponLikeRow(name: String, type: String, range: String, keywords: String, rules: String) {
    Column {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = name,
                modifier = Modifier.weight(0.30f).padding(start = 4.dp),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium
            )
            Text(
                text = type.ifBlank { "-" },
                modifier = Modifier.weight(0.18f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                text = range.ifBlank { "-" },
                modifier = Modifier.weight(0.15f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                text = keywords.ifBlank { "-" },
                modifier = Modifier.weight(0.37f).padding(start = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        if (rules.isNotBlank()) {
            Text(
                text = rules,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.85f),
                fontStyle = FontStyle.Italic,
                style = MaterialTheme.typography.bodySmall
            )
        }
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 8.dp),
            color = MaterialTheme.colorScheme.outline.copy(alpha = 0.12f)
        )
    }
}

/**
 * Each key joins the index and the id, so abilities that share an id still get unique keys. For
 * example, two abilities with id "x" at positions 0 and 1 give "tc_ability_0_x" and
 * "tc_ability_1_x".
 */
private fun LazyListScope.tcAbilitiesSection(abilities: List<AbilityInterface>, abilityTextLineLimit: Int) {
    item(key = "tc_abilities_header") {
        Text(
            text = "Abilities",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall
        )
    }

    abilities.forEachIndexed { index, ability ->
        item(key = "tc_ability_${index}_${ability.id}") {
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                Text(
                    text = ability.name,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.labelLarge
                )
                // The body text is skipped when it is blank or identical to the name, so the same
                // words are not shown twice.
                if (ability.value.isNotBlank() && ability.value != ability.name) {
                    SharedExpandableText(
                        text = ability.value,
                        lineLimit = abilityTextLineLimit,
                        modifier = Modifier.padding(top = 2.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // Adds dividers only between entries. With three abilities, dividers follow indices 0
            // and 1 but not 2, and the section divider closes the list.
            if (index < abilities.size - 1) {
                HorizontalDivider(
                    modifier = Modifier.padding(start = 16.dp),
                    color = MaterialTheme.colorScheme.outline.copy(alpha = 0.15f)
                )
            }
        }
    }

    item(key = "tc_abilities_section_divider") {
        HorizontalDivider()
    }
}

/**
 * Matches the abilities layout, including the index-plus-id keys, the name/value check and the
 * between-item dividers, but has no title item. It uses the same line limit as the abilities.
 */
private fun LazyListScope.tcRulesSection(rules: List<RuleInterface>, abilityTextLineLimit: Int) {
    rules.forEachIndexed { index, rule ->
        item(key = "tc_rule_${index}_${rule.id}") {
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                Text(
                    text = rule.name,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.labelLarge
                )
                if (rule.value.isNotBlank() && rule.value != rule.name) {
                    SharedExpandableText(
                        text = rule.value,
                        lineLimit = abilityTextLineLimit,
                        modifier = Modifier.padding(top = 2.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            if (index < rules.size - 1) {
                HorizontalDivider(
                    modifier = Modifier.padding(start = 16.dp),
                    color = MaterialTheme.colorScheme.outline.copy(alpha = 0.15f)
                )
            }
        }
    }

    item(key = "tc_rules_section_divider") {
        HorizontalDivider()
    }
}
