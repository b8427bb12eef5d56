/*
 * Builds a scrollable detail screen for one Age of Sigmar unit as a single LazyColumn, from a
 * header banner down through optional editors, a pinned stat row, damage table, attacks, wizard
 * info, spells, abilities, enhancements, rules, keywords and notes. The public composable decides
 * which sections appear from the unit's data and from which callbacks the caller passes, then
 * delegates each section to a private LazyListScope extension that emits keyed items. Two pieces
 * of local state, the name-editing and notes-editing flags, are set from header taps and read
 * further down the list. Every item key must stay unique within the one LazyColumn, so each
 * section uses its own key prefix.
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
import com.selvivia.forcescore.compose.components.SharedInsetDivider
import com.selvivia.forcescore.compose.components.SharedSectionDivider
import com.selvivia.forcescore.compose.components.SharedSectionHeaderView
import com.selvivia.forcescore.compose.components.SharedStatPillRow
import com.selvivia.forcescore.compose.components.StatPillData
import com.selvivia.forcescore.compose.forcelist.buildChaosGodTags
import com.selvivia.forcescore.compose.forcelist.buildGameSpecificTags
import com.selvivia.forcesmodels.warhammerageofsigmar.WAOSAttack
import com.selvivia.forcesmodels.warhammerageofsigmar.WAOSDamageTable
import com.selvivia.forcesmodels.warhammerageofsigmar.WAOSSpell
import com.selvivia.forcesmodels.warhammerageofsigmar.WAOSUnit

import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.stat_leadership
import forces.forcescore.generated.resources.stat_movement
import forces.forcescore.generated.resources.stat_save
import forces.forcescore.generated.resources.stat_wounds

/**
 * Caller callbacks decide what can be edited: a non-null onSaveName enables inline name editing,
 * and notes run in one of three modes chosen by customNotesSlot and onSaveNotes.
 */
@Composable
fun SharedWAOSUnitDetailView(
  unit: WAOSUnit,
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
  onEditNameTapped: (() -> Unit)? = null,
  customNotesSlot: @Composable (() -> Unit)? = null,
  modifier: Modifier = Modifier,
) {
  // Set true by the header's edit-name tap when the caller gives no onEditNameTapped of its own,
  // and set false again by the inline editor's save or cancel.
  var isEditingName by remember { mutableStateOf(false) }
  // Passed to InlineNotesEditor, which reads it and writes it back through onEditingChange.
  var isEditingNotes by remember { mutableStateOf(false) }

  // Item order below is the on-screen order, so moving a block moves its section.
  LazyColumn(modifier = modifier, state = lazyListState) {
    item(key = "header") {
      // A caller's onEditNameTapped overrides the built-in inline editor, so with one supplied,
      // the header never sets isEditingName. The notes-edit tap is offered only in editable-notes
      // mode, when there is no custom slot and onSaveNotes is non-null.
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
        onEditNameTapped = onEditNameTapped ?: if (onSaveName != null) remember { { isEditingName = true } } else null,
        onEditNotesTapped = if (customNotesSlot != null || onSaveNotes == null) null else remember { { isEditingNotes = true } },
        onThumbnailTapped = onThumbnailTapped,
        thumbnailRefreshKey = thumbnailRefreshKey,
        thumbnailShape = thumbnailShape,
        menuItems = menuItems,
        layout = headerLayout,
        modifier = Modifier.fillMaxWidth(),
      )
    }
    // The editor item is placed straight under the header; on save it passes the new name to the
    // caller and then closes itself, and remember(onSaveName) rebuilds that lambda if the caller's
    // callback changes.
    if (onSaveName != null && isEditingName) {
      item(key = "edit_name") {
        InlineNameEditor(
          currentCustomName = unit.customName,
          defaultName = unit.name,
          onSave = remember(onSaveName) { { newName: String -> onSaveName(newName); isEditingName = false } },
          onCancel = remember { { isEditingName = false } },
        )
      }
    }
    // Read once here so the editable and the read-only notes blocks show the same value.
    val savedNotes = unit.customNotes()
    // The notes modes are exclusive: a custom slot wins and is placed after Abilities, otherwise a
    // save callback gives this editor near the top, and otherwise non-null notes get a read-only
    // card at the end.
    if (customNotesSlot == null && onSaveNotes != null) {
      item(key = "notes") {
        InlineNotesEditor(
          currentNotes = savedNotes,
          onSave = onSaveNotes,
          isEditing = isEditingNotes,
          onEditingChange = remember<(Boolean) -> Unit> { { isEditingNotes = it } },
        )
      }
    }
    // Terrain and endless spells have no stat row.
    if (!unit.isTerrain && !unit.isEndlessSpell) {
      // As a sticky header the stat row stays pinned while the sections below it scroll, and the
      // opaque background stops those rows from showing through.
      stickyHeader(key = "stats") {
        WAOSStatisticsSection(unit, Modifier.background(MaterialTheme.colorScheme.background))
      }
    }
    // Column count and the profile-name flag come from the unit, so the same section renders
    // tables of three to five value columns.
    if (unit.damageTable.isNotEmpty()) {
      waoseDamageTableSection(unit.damageTable, unit.damageTableColumns, unit.showDamageTableProfileNames)
    }
    if (unit.allAttacks.isNotEmpty()) {
      waosAttacksSection(unit.allAttacks)
    }
    // The wizard row is added only when the unit has a non-null wizard profile.
    unit.wizard?.let { wizard ->
      waosWizardSection(wizard.castUnbinds, wizard.spellsKnown)
    }
    if (unit.allSpells.isNotEmpty()) {
      waosSpellsSection(unit.allSpells, abilityTextLineLimit)
    }
    if (unit.abilities.isNotEmpty()) {
      // Each ability becomes a name and text pair so one section builder serves abilities,
      // enhancements and rules, with distinct key prefixes keeping their keys apart.
      waosAbilitiesSection("Abilities", unit.abilities.map { it.name to it.value }, "ability", abilityTextLineLimit)
    }
    // Abilities that are not already listed among the unit's own abilities
    val legacyAbilityIds = unit.abilities.map { it.id }.toSet()
    // For example, abilities with ids {a, b} and allAbilities with ids {a, b, c} leave only c
    // under Enhancements.
    val genericEnhancements = unit.allAbilities.filter { it.id !in legacyAbilityIds }
    // The caller's notes slot sits between Abilities and Enhancements.
    if (customNotesSlot != null) {
      item(key = "custom_notes_slot") { customNotesSlot() }
    }
    if (genericEnhancements.isNotEmpty()) {
      waosAbilitiesSection("Enhancements", genericEnhancements.map { it.name to it.value }, "enhancement", abilityTextLineLimit)
    }
    // Rules flagged isHidden are dropped; if all are hidden, no Rules header is shown.
    val visibleRules = unit.rules.filter { !it.isHidden }
    if (visibleRules.isNotEmpty()) {
      waosAbilitiesSection("Rules", visibleRules.map { it.name to it.value }, "rule", abilityTextLineLimit)
    }
    // The keyword block appears if either flat keywords or keyword groups exist.
    if (unit.keywords.isNotEmpty() || unit.keywordGroups.isNotEmpty()) {
      item(key = "keywords") { SharedUnitKeywordsView(unit) }
    }
    // Read-only mode: no slot and no save callback, so notes are displayed but cannot be edited.
    if (customNotesSlot == null && onSaveNotes == null && savedNotes != null) {
      item(key = "notes_readonly") {
        Card(
          modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
          colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.3f)
          )
        ) {
          Text(
            savedNotes,
            modifier = Modifier.padding(12.dp),
            style = MaterialTheme.typography.bodySmall,
            fontStyle = FontStyle.Italic,
            color = MaterialTheme.colorScheme.onSurfaceVariant
          )
        }
      }
    }
  }
}

/**
 * Shows four pills in the fixed order Wounds, Move, Save, Bravery, with a faint divider under
 * them; the background comes from the caller's modifier because this is used as the sticky header.
 */
@Composable
private fun WAOSStatisticsSection(unit: WAOSUnit, modifier: Modifier = Modifier) {
  Column(modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
    val stats = listOf(
      StatPillData(icon = Res.drawable.stat_wounds, label = "Wounds", value = unit.wounds),
      StatPillData(icon = Res.drawable.stat_movement, label = "Move", value = unit.movement),
      StatPillData(icon = Res.drawable.stat_save, label = "Save", value = unit.save),
      StatPillData(icon = Res.drawable.stat_leadership, label = "Bravery", value = unit.bravery),
    )
    SharedStatPillRow(stats)
    Spacer(Modifier.height(4.dp))
    HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f))
  }
}

/**
 * Emits a section header, a column-title row taken from the first table entry, one row per entry
 * with inset dividers between rows, and a closing section divider. The header and each row apply
 * the same columnCount cutoffs and weights, so cells line up: with profile names and three values,
 * the name cell gets 0.3 of 3.3 parts of the width.
 */
private fun LazyListScope.waoseDamageTableSection(
  damageTable: List<WAOSDamageTable>,
  columnCount: Int,
  showProfileNames: Boolean,
) {
  item(key = "damage_table_header") { SharedSectionHeaderView(text = "Damage Table") }
  // The column titles come from the first row only; an empty table gets no title row, though the
  // section header and closing divider are still emitted.
  val firstRow = damageTable.firstOrNull()
  if (firstRow != null) {
    item(key = "damage_table_col_header") {
      Row(
        modifier = Modifier
          .fillMaxWidth()
          .background(MaterialTheme.colorScheme.primaryContainer)
          .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The profile-name column is shown only when the flag is set, and the same check guards
        // each data row so both rows have the same number of cells.
        if (showProfileNames) {
          Text(
            "Wounds",
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            modifier = Modifier.weight(0.3f),
          )
        }
        // Titles 1 to 3 are always offered, 4 needs columnCount of at least 4 and 5 needs at least
        // 5; listOfNotNull then drops any null entry, so columnCount 3 yields at most three
        // columns.
        listOfNotNull(
          firstRow.title1, firstRow.title2, firstRow.title3,
          if (columnCount >= 4) firstRow.title4 else null,
          if (columnCount >= 5) firstRow.title5 else null,
        ).forEach { title ->
          Text(
            title,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            textAlign = TextAlign.Center,
            modifier = Modifier.weight(1f),
          )
        }
      }
    }
  }
  // Row keys use the list index, so they stay unique even when two entries have the same content.
  damageTable.forEachIndexed { index, row ->
    item(key = "damage_table_row_$index") {
      Row(
        modifier = Modifier
          .fillMaxWidth()
          .padding(horizontal = 8.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        if (showProfileNames) {
          Text(
            row.getName(),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(0.3f),
          )
        }
        listOfNotNull(
          row.variable1, row.variable2, row.variable3,
          if (columnCount >= 4) row.variable4 else null,
          if (columnCount >= 5) row.variable5 else null,
        ).forEach { value ->
          Text(
            value,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurface,
            textAlign = TextAlign.Center,
            modifier = Modifier.weight(1f),
          )
        }
      }
    }
    // Dividers go only between rows: three rows get dividers after indexes 0 and 1, and the last
    // row is followed by the section divider instead.
    if (index < damageTable.size - 1) {
      item(key = "damage_table_divider_$index") { SharedInsetDivider() }
    }
  }
  item(key = "damage_table_section_divider") { SharedSectionDivider() }
}

/**
 * Emits a header, a fixed seven-column title row and one row per attack, each using the same
 * weights as the title row so the columns line up.
 */
private fun LazyListScope.waosAttacksSection(attacks: List<WAOSAttack>) {
  item(key = "attacks_header") { SharedSectionHeaderView(text = "Attacks") }
  item(key = "attacks_table_header") {
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .background(MaterialTheme.colorScheme.primaryContainer)
        .padding(horizontal = 8.dp, vertical = 6.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Weights are relative and sum to 0.89 here, so Name takes about 0.25 / 0.89, roughly 28
      // percent, of the row width.
      WAOSAttackColumnHeader("Name", Modifier.weight(0.25f))
      WAOSAttackColumnHeader("Range", Modifier.weight(0.12f))
      WAOSAttackColumnHeader("Atk", Modifier.weight(0.10f))
      WAOSAttackColumnHeader("Hit", Modifier.weight(0.10f))
      WAOSAttackColumnHeader("Wnd", Modifier.weight(0.10f))
      WAOSAttackColumnHeader("Rend", Modifier.weight(0.12f))
      WAOSAttackColumnHeader("Dmg", Modifier.weight(0.10f))
    }
  }
  // Attack keys are index-based, so two attacks with the same profile name still get distinct
  // keys.
  attacks.forEachIndexed { index, attack ->
    item(key = "attack_$index") {
      Row(
        modifier = Modifier
          .fillMaxWidth()
          .padding(horizontal = 8.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Text(
          attack.profile.name,
          style = MaterialTheme.typography.bodyMedium,
          fontWeight = FontWeight.Bold,
          color = MaterialTheme.colorScheme.onSurface,
          modifier = Modifier.weight(0.25f).padding(start = 2.dp),
        )
        // A blank range is displayed as "M" instead of an empty cell.
        WAOSAttackStatCell(attack.range.ifBlank { "M" }, Modifier.weight(0.12f))
        WAOSAttackStatCell(attack.attacks, Modifier.weight(0.10f))
        WAOSAttackStatCell(attack.toHit, Modifier.weight(0.10f))
        WAOSAttackStatCell(attack.toWound, Modifier.weight(0.10f))
        WAOSAttackStatCell(attack.rend, Modifier.weight(0.12f))
        WAOSAttackStatCell(attack.damage, Modifier.weight(0.10f))
      }
    }
    // As in the damage table, dividers separate attacks and are not added after the last one.
    if (index < attacks.size - 1) {
      item(key = "attack_divider_$index") { SharedInsetDivider() }
    }
  }
  item(key = "attacks_section_divider") { SharedSectionDivider() }
}

/**
 * Title cell of the attacks table, styled to contrast with the primaryContainer background of the
 * title row.
 */
@Composable
private fun WAOSAttackColumnHeader(text: String, modifier: Modifier) {
  Text(
    text,
    style = MaterialTheme.typography.labelSmall,
    fontWeight = FontWeight.SemiBold,
    color = MaterialTheme.colorScheme.onPrimaryContainer,
    textAlign = TextAlign.Center,
    modifier = modifier,
  )
}

/**
 * Data cell of the attacks table, centred so values sit under their titles.
 */
@Composable
private fun WAOSAttackStatCell(value: String, modifier: Modifier) {
  Text(
    value,
    style = MaterialTheme.typography.bodyMedium,
    color = MaterialTheme.colorScheme.onSurface,
    textAlign = TextAlign.Center,
    modifier = modifier,
  )
}

/**
 * The label takes the remaining width, and the two counts appear on the right only when non-blank,
 * so a wizard with both blank shows just the label.
 */
private fun LazyListScope.waosWizardSection(castUnbinds: String, spellsKnown: String) {
  item(key = "wizard") {
    Row(
      modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Text(
        "Wizard",
        style = MaterialTheme.typography.labelLarge,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.weight(1f),
      )
      if (castUnbinds.isNotBlank()) {
        Text(
          "Casts/Unbinds: $castUnbinds",
          style = MaterialTheme.typography.bodySmall,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
      }
      if (spellsKnown.isNotBlank()) {
        // The two leading spaces separate this text from the Casts/Unbinds text when both are
        // shown.
        Text(
          "  Spells Known: $spellsKnown",
          style = MaterialTheme.typography.bodySmall,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
      }
    }
    // The divider is emitted inside the same item as the row, so it scrolls and is keyed with it.
    HorizontalDivider(
      modifier = Modifier.padding(start = 16.dp),
      color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f),
    )
  }
}

/**
 * Spells have no header item of their own; each spell row shows its name, optional casting value
 * and range, and optional expandable details, with inset dividers between spells and a section
 * divider after the last.
 */
private fun LazyListScope.waosSpellsSection(spells: List<WAOSSpell>, abilityTextLineLimit: Int) {
  // Keys combine index and spell id, so a repeated id still yields distinct keys.
  spells.forEachIndexed { index, spell ->
    item(key = "spell_${index}_${spell.id}") {
      Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
          Text(
            spell.name,
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.weight(1f),
          )
          // Casting value and range appear only when non-blank, on the right of the name.
          if (spell.castingValue.isNotBlank()) {
            Text(
              "Cast: ${spell.castingValue}",
              style = MaterialTheme.typography.bodySmall,
              color = MaterialTheme.colorScheme.secondary,
            )
          }
          if (spell.range.isNotBlank()) {
            Text(
              "  Range: ${spell.range}",
              style = MaterialTheme.typography.bodySmall,
              color = MaterialTheme.colorScheme.secondary,
            )
          }
        }
        // Details pass through SharedExpandableText with the caller's line limit, the same limit
        // abilities use.
        if (spell.details.isNotBlank()) {
          SharedExpandableText(
            text = spell.details,
            lineLimit = abilityTextLineLimit,
            modifier = Modifier.padding(top = 2.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
          )
        }
      }
    }
    if (index < spells.size - 1) {
      item(key = "spell_divider_$index") { SharedInsetDivider() }
    }
  }
  item(key = "spells_section_divider") { SharedSectionDivider() }
}

/**
 * Shared builder for the Abilities, Enhancements and Rules sections, taking name and text pairs
 * and a key prefix that must differ per call so header, item and divider keys do not clash.
 */
private fun LazyListScope.waosAbilitiesSection(
  header: String,
  abilities: List<Pair<String, String>>,
  keyPrefix: String,
  abilityTextLineLimit: Int,
) {
  item(key = "${keyPrefix}_header") { SharedSectionHeaderView(text = header) }
  // Item keys hold both index and name, so two entries with the same name still get different
  // keys.
  abilities.forEachIndexed { index, (name, value) ->
    item(key = "${keyPrefix}_${index}_$name") {
      Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(name, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Medium)
        // Text is skipped when blank or identical to the name, so an entry whose text just repeats
        // its name shows the name once.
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
    // Dividers sit only between entries; a single entry gets none before the section divider.
    if (index < abilities.size - 1) {
      item(key = "${keyPrefix}_divider_$index") { SharedInsetDivider() }
    }
  }
  // Closing divider separating this section from whatever the main list emits next.
  item(key = "${keyPrefix}_section_divider") { SharedSectionDivider() }
}
