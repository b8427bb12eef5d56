/*
 * Renders the detail screen for an ATUnit as one lazy scrolling list built from keyed items.
 * SharedATUnitDetailView holds two remembered flags that switch the name and notes editors on. It
 * gives the header banner callbacks that set those flags only when a matching save callback was
 * supplied. Engines are drawn as one table pinned as a sticky header. Weapons, abilities and rules
 * are emitted by helper functions that add their label, rows and dividers to the list scope as
 * separate items. Each table's header and rows share the same weight constants, which keeps their
 * columns lined up.
 */
package com.selvivia.forcescore.compose.unitdetail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import com.selvivia.forcesmodels.adeptustitanicus.ATEngine
import com.selvivia.forcesmodels.adeptustitanicus.ATUnit
import com.selvivia.forcesmodels.adeptustitanicus.ATWeapon

/**
 * Every item key must be unique within the LazyColumn, because Compose rejects duplicate keys, so
 * each helper builds its keys from a distinct prefix or an index. A null save callback makes the
 * matching field read-only.
 */
@Composable
fun SharedATUnitDetailView(
    unit: ATUnit,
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
    modifier: Modifier = Modifier
) {
    // Both flags live in remember, so they survive recomposition but reset when this composable
    // leaves the composition. isEditingName only has an effect while onSaveName is non-null.
    var isEditingName by remember { mutableStateOf(false) }
    var isEditingNotes by remember { mutableStateOf(false) }

    LazyColumn(modifier = modifier, state = lazyListState) {
        item(key = "header") {
            // The chief and terrain flags, cost, tag and tags come from the unit. The
            // endless-spell and incarnate flags are fixed false and there is no secondary cost.
            // Each edit callback is null when its save callback is null; otherwise a tap only
            // flips a local flag that a later branch in this list reacts to.
            SharedHeaderBannerView(
                unitName = unit.name, customName = unit.customName,
                isChief = unit.isChief, isTerrain = unit.isTerrain,
                isEndlessSpell = false, isIncarnate = false,
                subtypeValues = unit.battlefieldRoles(),
                chaosGodTags = buildChaosGodTags(unit), gameSpecificTags = buildGameSpecificTags(unit),
                primaryCostValue = unit.primaryCost, secondaryCostValue = null,
                gameSystem = unit.gameSystem, gameSystemName = unit.gameSystem.name,
                tag = unit.tag(),
                onSaveTag = onSaveTag,
                onEditNameTapped = if (onSaveName != null) { { isEditingName = true } } else null,
                onEditNotesTapped = if (onSaveNotes != null) { { isEditingNotes = true } } else null,
                onThumbnailTapped = onThumbnailTapped,
                thumbnailRefreshKey = thumbnailRefreshKey,
                thumbnailShape = thumbnailShape,
                menuItems = menuItems,
                layout = headerLayout,
                modifier = Modifier.fillMaxWidth()
            )
        }

        // Inline name editor
        if (onSaveName != null && isEditingName) {
            // Saving forwards the text and then clears the flag, which drops this item on the next
            // recomposition. Cancelling only clears the flag.
            item(key = "edit_name") {
                InlineNameEditor(
                    currentCustomName = unit.customName, defaultName = unit.name,
                    onSave = { onSaveName(it); isEditingName = false },
                    onCancel = { isEditingName = false }
                )
            }
        }

        // Embedded notes
        val notes = unit.customNotes()
        // With onSaveNotes present, the editor item is added even when notes is null, and
        // isEditingNotes is passed down so its mode is controlled from here. The read-only card
        // further down covers only the case where onSaveNotes is null, so at most one notes item
        // appears.
        if (onSaveNotes != null) {
            item(key = "notes") {
                InlineNotesEditor(
                    currentNotes = notes, onSave = onSaveNotes,
                    isEditing = isEditingNotes, onEditingChange = { isEditingNotes = it }
                )
            }
        }

        // Engines section — sticky (pinned below header as user scrolls)
        if (unit.engines.isNotEmpty()) {
            // The whole engine table is a single sticky item, so its header and every engine row
            // stay pinned together while the list scrolls. The opaque background stops scrolled
            // content from showing through the pinned table.
            stickyHeader(key = "engines") {
                ATEnginesSection(
                    unit = unit,
                    modifier = Modifier.background(MaterialTheme.colorScheme.background)
                )
            }
        }

        // Weapons
        // Column widths: Dice .1, St .12, R .1, A .1, Dis .1, Trait .28
        if (unit.allWeapons.isNotEmpty()) {
            // The LazyListScope is passed as this, so the helper can add several items instead of
            // one.
            atWeaponsSection(this, unit.allWeapons)
        }

        // Abilities — item names labelLarge Medium
        val visibleAbilities = unit.allAbilities
        if (visibleAbilities.isNotEmpty()) {
            // The "ability" and "rule" prefixes differ, so the keys of the two generic sections
            // never collide.
            atGenericSection(this, "Abilities", visibleAbilities.map { it.name to it.value }, "ability", abilityTextLineLimit)
        }

        // Rules — same styling as Abilities, hidden rules left out
        val visibleRules = unit.rules.filter { !it.isHidden }
        // Only rules whose isHidden is false reach the list. When every rule is hidden, the whole
        // section, label included, is skipped.
        if (visibleRules.isNotEmpty()) {
            atGenericSection(this, "Rules", visibleRules.map { it.name to it.value }, "rule", abilityTextLineLimit)
        }

        // Keywords
        if (unit.keywords.isNotEmpty() || unit.keywordGroups.isNotEmpty()) {
            // Shown when either the flat keyword list or the keyword groups are non-empty.
            item(key = "keywords") {
                SharedUnitKeywordsView(unit = unit)
            }
        }

        // Read-only notes card
        if (onSaveNotes == null && notes != null) {
            // Appears only in read-only mode, and only when the unit has non-null notes.
            item(key = "notes_readonly") {
                Card(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.3f))
                ) {
                    Text(notes, modifier = Modifier.padding(12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontStyle = FontStyle.Italic, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

// ── Engines Section ───────────────────────────────────────────────────────────

@Composable
private fun ATEnginesSection(
    unit: ATUnit,
    modifier: Modifier = Modifier
) {
    // Stacks the header, one row and thin divider per engine, and a closing divider. As a result,
    // the last thin divider sits directly above the heavier one.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        ATEngineTableHeader()
        unit.engines.forEach { engine ->
            ATEngineTableRow(engine)
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 4.dp),
                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.12f)
            )
        }
        // The closing divider uses alpha 0.25 against 0.12 for row separators, so the table's end
        // looks heavier. The weapon and generic sections use the same pairing.
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f))
    }
}

// Engine table column weights.
private const val WT_ENG_NAME  = 0.19f
/**
 * Weights are relative, and these seven sum to 0.815, so Row shares out the full width in
 * proportion. For example, the name column gets 0.19 / 0.815, about 23%.
 */
private const val WT_ENG_STAT  = 0.075f  // Sp
private const val WT_ENG_BS    = 0.10f   // BS
private const val WT_ENG_WS    = 0.10f   // WS
private const val WT_ENG_MA    = 0.12f   // Ma
private const val WT_ENG_SC    = 0.10f   // SC
private const val WT_ENG_SCALE = 0.13f   // Sc

// Header row: "Engines" at col 0, then 6 stat labels Sp BS WS Ma SC Sc.
@Composable
private fun ATEngineTableHeader() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(horizontal = 4.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only the name label overrides the centered default, so it lines up with the
        // start-aligned names in ATEngineTableRow.
        ATEngineHeaderCell("Engines",  Modifier.weight(WT_ENG_NAME), TextAlign.Start)
        ATEngineHeaderCell("Sp",       Modifier.weight(WT_ENG_STAT))
        ATEngineHeaderCell("BS",       Modifier.weight(WT_ENG_BS))
        ATEngineHeaderCell("WS",       Modifier.weight(WT_ENG_WS))
        ATEngineHeaderCell("Ma",       Modifier.weight(WT_ENG_MA))
        ATEngineHeaderCell("SC",       Modifier.weight(WT_ENG_SC))
        ATEngineHeaderCell("Sc",       Modifier.weight(WT_ENG_SCALE))
    }
}

// Data row — name cell left-aligned, stat cells centered.
@Composable
private fun ATEngineTableRow(engine: ATEngine) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = engine.name,
            modifier = Modifier.weight(WT_ENG_NAME),
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodySmall
        )
        // Each stat cell uses the same weight constant as its label in ATEngineTableHeader.
        // Changing one without the other shifts that column.
        ATEngineCell(engine.speed,          Modifier.weight(WT_ENG_STAT))
        ATEngineCell(engine.ballisticSkill,  Modifier.weight(WT_ENG_BS))
        ATEngineCell(engine.weaponSkill,     Modifier.weight(WT_ENG_WS))
        ATEngineCell(engine.manuever,        Modifier.weight(WT_ENG_MA))
        ATEngineCell(engine.servitorClades,  Modifier.weight(WT_ENG_SC))
        ATEngineCell(engine.scale,           Modifier.weight(WT_ENG_SCALE))
    }
}

@Composable
private fun ATEngineHeaderCell(text: String, modifier: Modifier, textAlign: TextAlign = TextAlign.Center) {
    // Header labels are limited to one line, so a narrow column truncates its label instead of
    // making the header row taller.
    Text(
        text = text, modifier = modifier,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontWeight = FontWeight.SemiBold, textAlign = textAlign,
        maxLines = 1,
        style = MaterialTheme.typography.labelSmall
    )
}

@Composable
private fun ATEngineCell(value: String, modifier: Modifier) {
    // ifBlank catches both empty and whitespace-only strings, so a missing stat shows "-" instead
    // of an empty cell.
    val display = value.ifBlank { "-" }
    Text(
        text = display, modifier = modifier,
        color = MaterialTheme.colorScheme.onSurface,
        textAlign = TextAlign.Center,
        maxLines = 1,
        style = MaterialTheme.typography.bodySmall
    )
}

// ── Weapons Section ──────────────────────────────────────────────────────────
//
// Column weights: Name .2, Dice .1, St .12, R .1, A .1, Dis .1, Trait .28
private const val WT_WPN_NAME  = 0.20f
/**
 * These seven weights sum to 1.0, so each is directly its share of the row width. For example,
 * Trait takes 28%.
 */
private const val WT_WPN_DICE  = 0.10f   // Dice
private const val WT_WPN_STR   = 0.12f   // St
private const val WT_WPN_RANGE = 0.10f   // R
private const val WT_WPN_ACC   = 0.10f   // A
private const val WT_WPN_DIS   = 0.10f   // Disabled
private const val WT_WPN_TRAIT = 0.28f   // Trait

/**
 * Adds the label, the table header, one item per weapon and a closing divider as separate lazy
 * items, so weapon rows are composed only as they scroll into view. Weapon keys use the list
 * index, so two weapons with the same name still get distinct keys.
 */
private fun atWeaponsSection(scope: LazyListScope, weapons: List<ATWeapon>) {
    atSectionLabel(scope, "Weapons", "weapons_label")
    scope.item(key = "weapons_header") {
        ATWeaponTableHeader()
    }
    weapons.forEachIndexed { index, weapon ->
        scope.item(key = "weapon_$index") {
            ATWeaponRow(weapon)
        }
    }
    scope.item(key = "weapons_divider") {
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f))
    }
}

// Header row on the primaryContainer background.
@Composable
internal fun ATWeaponTableHeader() {
    // Marked internal, so other files in the module can reuse it. Its weights must stay in step
    // with those in ATWeaponRow.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.primaryContainer)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("Name", Modifier.weight(WT_WPN_NAME),
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            style = MaterialTheme.typography.titleSmall)
        ATWeaponColHeader("Dice",  Modifier.weight(WT_WPN_DICE))
        ATWeaponColHeader("St",    Modifier.weight(WT_WPN_STR))
        ATWeaponColHeader("R",     Modifier.weight(WT_WPN_RANGE))
        ATWeaponColHeader("A",     Modifier.weight(WT_WPN_ACC))
        ATWeaponColHeader("Dis",   Modifier.weight(WT_WPN_DIS))
        ATWeaponColHeader("Trait", Modifier.weight(WT_WPN_TRAIT))
    }
}

@Composable
private fun ATWeaponColHeader(text: String, modifier: Modifier) {
    Text(text, modifier,
        color = MaterialTheme.colorScheme.onPrimaryContainer,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.labelSmall)
}

// Weapon row:
//   Range: "$shortRange/$longRange"
//   Acc:   "$shortAcc/$longAcc"
//   Divider after each row
@Composable
private fun ATWeaponRow(weapon: ATWeapon) {
    // Each weapon row carries its own thin divider below it. The last row's divider therefore sits
    // just above the section divider added by atWeaponsSection.
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = weapon.name,
                modifier = Modifier.weight(WT_WPN_NAME),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium
            )
            // Unlike these cells, the trait text is drawn directly, so it stays start-aligned and
            // shows nothing, not "-", when blank.
            ATWeaponCell(weapon.dice,         Modifier.weight(WT_WPN_DICE))
            ATWeaponCell(weapon.strength,     Modifier.weight(WT_WPN_STR))
            // Short and long values are joined with a slash; for example, "12" and "24" give
            // "12/24". The slash keeps the string non-blank, so the "-" fallback in ATWeaponCell
            // does not apply to the range and accuracy cells.
            ATWeaponCell("${weapon.shortRange}/${weapon.longRange}",     Modifier.weight(WT_WPN_RANGE))
            ATWeaponCell("${weapon.shortAccuracy}/${weapon.longAccuracy}", Modifier.weight(WT_WPN_ACC))
            ATWeaponCell(weapon.disabledRoll,  Modifier.weight(WT_WPN_DIS))
            // Trait — leading align
            Text(
                text = weapon.trait,
                modifier = Modifier
                    .weight(WT_WPN_TRAIT)
                    .padding(start = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 8.dp),
            color = MaterialTheme.colorScheme.outline.copy(alpha = 0.12f)
        )
    }
}

@Composable
private fun ATWeaponCell(value: String, modifier: Modifier) {
    // Unlike engine cells, weapon cells set no maxLines, so long values wrap and make the row
    // taller.
    val display = value.ifBlank { "-" }
    Text(text = display, modifier = modifier,
        color = MaterialTheme.colorScheme.onSurface,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyMedium)
}

// ── Generic Abilities / Rules Section ─────────────────────────────────────────
//
// Each entry is a name/value pair; the value is shown only when it is not blank
// and differs from the name.

/** A section's title, as its own keyed item. */
private fun atSectionLabel(scope: LazyListScope, text: String, key: String) {
    // The key comes from the caller and must be unique in the list. Callers use distinct keys such
    // as "weapons_label" or a keyPrefix plus "_label".
    scope.item(key = key) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
    }
}

private fun atGenericSection(
    scope: LazyListScope,
    header: String,
    items: List<Pair<String, String>>,
    keyPrefix: String,
    abilityTextLineLimit: Int
) {
    atSectionLabel(scope, header, "${keyPrefix}_label")
    items.forEachIndexed { index, (name, value) ->
        scope.item(key = "${keyPrefix}_${index}_$name") {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = name,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Medium
                )
                if (value.isNotBlank() && value != name) {
                    // abilityTextLineLimit is passed through unchanged from
                    // SharedATUnitDetailView, where it defaults to 0.
                    SharedExpandableText(
                        text = value,
                        lineLimit = abilityTextLineLimit,
                        modifier = Modifier.padding(top = 2.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
        // Thin dividers go only between entries. With three entries, dividers follow indexes 0 and
        // 1 but not 2, because the heavier section divider closes the list.
        if (index < items.size - 1) {
            scope.item(key = "${keyPrefix}_divider_$index") {
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    color = MaterialTheme.colorScheme.outline.copy(alpha = 0.12f)
                )
            }
        }
    }
    // Every generic section ends with this heavier divider, keyed by the prefix so that each
    // section's closing divider stays unique.
    scope.item(key = "${keyPrefix}_section_divider") {
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f))
    }
}
