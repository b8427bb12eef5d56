/*
 * Builds the scrolling detail screen for a Blood Bowl unit as one lazy list. The list holds a
 * header banner, optional inline name and notes editors, a pinned stat row and a skills row for
 * players, labelled sections for upgrades, abilities and rules, keywords, and a read-only notes
 * card. Two remembered flags, one for name editing and one for notes editing, are set by the
 * header's edit callbacks and cleared by the editors. Notes appear in exactly one of three forms,
 * chosen by whether a custom slot or a save callback is supplied. A shared section emitter gives
 * each entry and divider a key prefixed per section.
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
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.compose.components.SharedExpandableText
import com.selvivia.forcescore.compose.components.SharedStatPillRow
import com.selvivia.forcescore.compose.components.StatPillData
import com.selvivia.forcescore.compose.forcelist.buildChaosGodTags
import com.selvivia.forcescore.compose.forcelist.buildGameSpecificTags
import com.selvivia.forcesmodels.bloodbowl.BBUnit
import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.icons8_parkour
import forces.forcescore.generated.resources.icons8_strength
import forces.forcescore.generated.resources.stat_movement
import forces.forcescore.generated.resources.symbol_shield_24
import forces.forcescore.generated.resources.symbol_sports_football_24

/**
 * Blood Bowl unit detail view: header banner via [SharedHeaderBannerView], player statistics
 * and skills, upgrades, abilities, rules, keywords and notes. Platform-specific content can be
 * supplied through [customNotesSlot].
 */
@Composable
fun SharedBloodBowlUnitDetailView(
    unit: BBUnit,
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
    customNotesSlot: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Set to true only by the header's fallback edit-name action, which is used when
    // onEditNameTapped is null and onSaveName is non-null. The inline editor's save and cancel
    // handlers clear it. When the caller supplies onEditNameTapped, the header calls that instead,
    // so this flag is never raised from the header.
    var isEditingName by remember { mutableStateOf(false) }
    // Shared between the header's edit-notes action and the inline notes editor's onEditingChange.
    // It only has an effect when the built-in notes editor is emitted, that is, when
    // customNotesSlot is null and onSaveNotes is non-null.
    var isEditingNotes by remember { mutableStateOf(false) }

    // The order of the item calls below sets the on-screen order. Every key must be unique within
    // this list, which is why each generic section gets its own keyPrefix.
    LazyColumn(modifier = modifier, state = lazyListState) {
        // Header banner
        item(key = "header") {
            // A caller's onEditNameTapped takes precedence, then a local toggle when onSaveName
            // exists, otherwise no action. The edit-notes action uses the same condition as the
            // notes editor further down, so the button only appears when there is an editor for it
            // to open.
            SharedHeaderBannerView(
                unitName = unit.name,
                customName = unit.customName,
                isChief = unit.isChief,
                isTerrain = unit.isTerrain,
                isEndlessSpell = unit.isEndlessSpell,
                isIncarnate = unit.isIncarnate,
                subtypeValues = unit.battlefieldRoles(),
                chaosGodTags = buildChaosGodTags(unit),
                gameSpecificTags = buildGameSpecificTags(unit),
                primaryCostValue = unit.primaryCost,
                secondaryCostValue = null,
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
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // Inline name editor
        if (onSaveName != null && isEditingName) {
            // This item exists only while editing. Clearing isEditingName removes it from the list
            // on the next recomposition.
            item(key = "edit_name") {
                // Keyed on onSaveName so that a new callback from the caller produces a fresh
                // lambda rather than a stale captured one. The lambda saves first and then closes
                // the editor.
                val onSave = remember(onSaveName) {
                    { newName: String ->
                        onSaveName(newName)
                        isEditingName = false
                    }
                }
                // Touches only local state, so it needs no remember key.
                val onCancel = remember { { isEditingName = false } }
                InlineNameEditor(
                    currentCustomName = unit.customName,
                    defaultName = unit.name,
                    onSave = onSave,
                    onCancel = onCancel,
                )
            }
        }

        // Inline notes editor
        val notes = unit.customNotes()
        // Emitted whenever this condition holds, whether or not editing is active. The editing
        // flag is passed in, and changes come back through onEditingChange.
        if (customNotesSlot == null && onSaveNotes != null) {
            item(key = "notes") {
                InlineNotesEditor(
                    currentNotes = notes,
                    onSave = onSaveNotes,
                    isEditing = isEditingNotes,
                    onEditingChange = { isEditingNotes = it },
                )
            }
        }

        // BB-specific: Statistics section for players
        if (unit.isPlayer) {
            // The sticky header stays pinned while the items below scroll under it. The opaque
            // background stops that scrolled content from showing through the stat row.
            stickyHeader(key = "stats") {
                BBStatisticsSection(
                    unit = unit,
                    modifier = Modifier.background(MaterialTheme.colorScheme.background),
                )
            }
            // BB-specific: Primary | Secondary Skills two-column section
            if (unit.primarySkills.isNotBlank() || unit.secondarySkills.isNotBlank()) {
                // Emitted only when at least one skill list is non-blank. BBSkillsSection then
                // decides for each column on its own whether to show it.
                item(key = "skills") {
                    BBSkillsSection(unit = unit)
                }
            }
        }

        // Upgrades
        val upgradeRules = unit.upgrades.flatMap { it.rules }
        // Rules from all upgrades are flattened into one list. Upgrades without rules add nothing,
        // and the section is omitted when the combined list is empty.
        if (upgradeRules.isNotEmpty()) {
            bbGenericSection("Upgrades", upgradeRules.map { it.name to it.value }, keyPrefix = "upgrade", abilityTextLineLimit = abilityTextLineLimit)
        }

        // Custom notes slot
        if (customNotesSlot != null) {
            // Placed after upgrades and before abilities, and shown instead of both the inline
            // editor and the read-only notes card.
            item(key = "custom_notes_slot") { customNotesSlot() }
        }

        // Abilities
        val visibleAbilities = unit.allAbilities
        // No filter is applied here, unlike rules, which drop entries marked isHidden.
        if (visibleAbilities.isNotEmpty()) {
            bbGenericSection("Abilities", visibleAbilities.map { it.name to it.value }, keyPrefix = "ability", abilityTextLineLimit = abilityTextLineLimit)
        }

        // Rules
        val visibleRules = unit.rules.filter { !it.isHidden }
        if (visibleRules.isNotEmpty()) {
            bbGenericSection("Rules", visibleRules.map { it.name to it.value }, keyPrefix = "rule", abilityTextLineLimit = abilityTextLineLimit)
        }

        // Keywords
        if (unit.keywords.isNotEmpty() || unit.keywordGroups.isNotEmpty()) {
            item(key = "keywords") {
                SharedUnitKeywordsView(
                    unit = unit,
                )
            }
        }

        // Fallback notes display (when no custom slot and no onSaveNotes callback)
        if (customNotesSlot == null && onSaveNotes == null && notes != null) {
            item(key = "notes_readonly") {
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.3f),
                    ),
                ) {
                    Text(
                        text = notes,
                        modifier = Modifier.padding(12.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontStyle = FontStyle.Italic,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

@Composable
private fun BBStatisticsSection(unit: BBUnit, modifier: Modifier = Modifier) {
    // A blank passing value is shown as "-". For example, "" or "  " both display as "-", while
    // the other four stats are shown exactly as given.
    val statPills = listOf(
        StatPillData(Res.drawable.stat_movement, "MA", unit.movement),
        StatPillData(Res.drawable.icons8_strength, "ST", unit.strength),
        StatPillData(Res.drawable.icons8_parkour, "AG", unit.agility),
        StatPillData(Res.drawable.symbol_sports_football_24, "PA", unit.passing.ifBlank { "-" }),
        StatPillData(Res.drawable.symbol_shield_24, "AV", unit.armourValue),
    )
    // The caller's modifier comes before fillMaxWidth and padding, so a background it supplies
    // covers the full width, including the horizontal padding.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SharedStatPillRow(stats = statPills)
        Spacer(modifier = Modifier.height(4.dp))
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f),
        )
    }
}

@Composable
private fun BBSkillsSection(unit: BBUnit) {
    // Each column that is shown gets weight 1f. With one non-blank skill list, that column fills
    // the row; with both, they split it evenly with 16dp between them.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        if (unit.primarySkills.isNotBlank()) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    "PRIMARY",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    unit.primarySkills,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        if (unit.secondarySkills.isNotBlank()) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    "SECONDARY",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    unit.secondarySkills,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
    // Drawn below the Row inside the same list item and inset 16dp from the start, so it separates
    // the skills from the next section.
    HorizontalDivider(
        modifier = Modifier.padding(start = 16.dp),
        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f),
    )
}

/**
 * BB-only generic labelled-entry emitter: a header, one item per entry, dividers between entries
 * and a closing section divider.
 */
private fun LazyListScope.bbGenericSection(
    header: String,
    items: List<Pair<String, String>>,
    keyPrefix: String,
    abilityTextLineLimit: Int,
) {
    // The header key becomes, for example, "ability_header". Distinct prefixes ("upgrade",
    // "ability", "rule") keep keys unique when several sections are emitted.
    item(key = "${keyPrefix}_header") {
        Text(
            text = header,
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 4.dp),
        )
    }
    // The index is part of the key so that duplicate names do not collide. For example, two
    // entries named "Block" at indexes 2 and 5 get the keys "ability_2_Block" and
    // "ability_5_Block".
    items.forEachIndexed { idx, (name, value) ->
        item(key = "${keyPrefix}_${idx}_$name") {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = name,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.labelLarge,
                )
                // The value is shown only when it adds information. An entry with name "Dodge" and
                // value "Dodge", or with a blank value, shows only its label.
                if (value.isNotBlank() && value != name) {
                    SharedExpandableText(
                        text = value,
                        lineLimit = abilityTextLineLimit,
                        modifier = Modifier.padding(top = 2.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
        // Dividers go only between entries. For 3 entries that means dividers after indexes 0 and
        // 1, plus the header and the closing divider, for 7 list items in total.
        if (idx < items.size - 1) {
            item(key = "${keyPrefix}_divider_$idx") { HorizontalDivider() }
        }
    }
    // Always emitted after the last entry. A one-entry section is therefore three items: header,
    // entry and closing divider, with no in-between divider.
    item(key = "${keyPrefix}_section_divider") { HorizontalDivider() }
}
