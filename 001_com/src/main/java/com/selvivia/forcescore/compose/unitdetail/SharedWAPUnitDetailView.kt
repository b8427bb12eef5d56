/*
 * Builds a unit detail screen for a WAPUnit as a single LazyColumn. The main composable picks
 * which list items to emit from the unit's data and from the callbacks it is given. Private
 * helpers take the LazyListScope and append their own items: weapons, wizards, spells, and the
 * generic rule sections. Two remembered flags, isEditingName and isEditingNotes, are shared
 * between the header's edit actions and the inline editors: the header sets a flag and the editor
 * clears it. Every item key must be unique within the list, so each helper builds its keys from a
 * fixed prefix plus an index, an id or a name.
 */
package com.selvivia.forcescore.compose.unitdetail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontStyle
import com.selvivia.forcescore.compose.components.ForcesSectionDivider
import com.selvivia.forcescore.compose.components.ForcesThinDivider
import com.selvivia.forcescore.compose.components.SharedExpandableText
import com.selvivia.forcescore.compose.components.SharedSectionHeader
import com.selvivia.forcescore.compose.forcelist.buildChaosGodTags
import com.selvivia.forcescore.compose.forcelist.buildGameSpecificTags
import com.selvivia.forcesmodels.warhammerarmiesproject.WAPModelProfile
import com.selvivia.forcesmodels.warhammerarmiesproject.WAPSpell
import com.selvivia.forcesmodels.warhammerarmiesproject.WAPUnit
import com.selvivia.forcesmodels.warhammerarmiesproject.WAPWeapon
import com.selvivia.forcesmodels.warhammerarmiesproject.WAPWizard

/**
 * Unit detail view for Warhammer Armies Project units.
 * Renders the shared header banner, a sticky stat table (Movement through Initiative)
 * with damage tables, weapons table, wizards/spells, special rules, rules, keywords
 * and notes.
 */
@Composable
fun SharedWAPUnitDetailView(
    unit: WAPUnit,
    headerLayout: HeaderBannerLayout? = HeaderBannerLayout.Compact,
    /** Max lines shown for ability/spell descriptions before truncation. */
    abilityTextLineLimit: Int = 0,
    // ── Edit callbacks ──
    /** Save custom name. Null disables the inline name editor. */
    onSaveName: ((String) -> Unit)? = null,
    /** Save custom notes. Null = read-only notes display. */
    onSaveNotes: ((String) -> Unit)? = null,
    // ── Header banner thumbnail ──
    /** Called when user taps the header banner thumbnail. */
    onThumbnailTapped: (() -> Unit)? = null,
    /** Increment to force the header banner thumbnail to reload. */
    thumbnailRefreshKey: Int = 0,
    /** Shape override for the header thumbnail. */
    thumbnailShape: Shape? = null,
    // ── Scroll ──
    lazyListState: LazyListState = rememberLazyListState(),
    // ── Tag selector (optional) ──
    /** Called when user selects a tag category. */
    onSaveTag: ((String) -> Unit)? = null,
    // ── Action menu items ──
    /** Optional action menu items. */
    menuItems: List<UnitMenuItem> = emptyList(),
    /** Called when user taps edit name in the header. Null falls back to the inline name editor. */
    onEditNameTapped: (() -> Unit)? = null,
    // ── Custom notes slot (Edit Mode multi-field notes) ──
    /** Composable slot rendered in place of the single NOTES field. */
    customNotesSlot: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Set to true by the header's edit-name action and back to false by the editor's save or
    // cancel. It is held with remember, so it resets whenever this composable leaves the
    // composition.
    var isEditingName by remember { mutableStateOf(false) }
    // Shared by the header's notes action and InlineNotesEditor, which reads it as isEditing and
    // writes it back through onEditingChange.
    var isEditingNotes by remember { mutableStateOf(false) }

    // Items appear in a fixed order: header, name editor, notes editor, pinned stats, weapons,
    // wizards and spells, custom notes slot, special rules, rules, keywords, read-only notes. Each
    // item is emitted only when its data or callback is present.
    LazyColumn(
        modifier = modifier,
        state = lazyListState
    ) {
        // ── Header Banner ──
        item(key = "header") {
            // Resolve edit callbacks: if caller provided them, use directly; otherwise use local state toggles
            val editNameAction = onEditNameTapped
                ?: if (onSaveName != null) remember { { isEditingName = true } } else null
            // Uses the same condition as the single-field notes item below. The header gets a
            // notes action only when that editor will exist, so it gets none when customNotesSlot
            // is supplied or notes are read-only.
            val editNotesAction = if (customNotesSlot == null && onSaveNotes != null) {
                // remember keeps one lambda instance across recompositions of the header item, so
                // the header does not see a new callback on every pass.
                remember { { isEditingNotes = true } }
            } else null

            // Unit data and the resolved edit actions all flow into the banner. editNameAction is
            // null when neither onEditNameTapped nor onSaveName is given, so the header then has
            // no name action.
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
                secondaryCostValue = unit.secondaryCost,
                gameSystem = unit.gameSystem,
                gameSystemName = unit.gameSystem.name,
                tag = unit.tag(),
                onSaveTag = onSaveTag,
                onEditNameTapped = editNameAction,
                onEditNotesTapped = editNotesAction,
                onThumbnailTapped = onThumbnailTapped,
                thumbnailRefreshKey = thumbnailRefreshKey,
                thumbnailShape = thumbnailShape,
                menuItems = menuItems,
                layout = headerLayout,
                modifier = Modifier.fillMaxWidth()
            )
        }

        // ── Inline name editor ──
        if (onSaveName != null && isEditingName) {
            // This item exists only while isEditingName is true, so toggling the flag adds the
            // editor to the list or removes it.
            item(key = "edit_name") {
                // onSave calls the caller's callback first and then clears the flag, which removes
                // this item. The lambda is keyed on onSaveName, so a new callback from the caller
                // replaces the remembered one.
                InlineNameEditor(
                    currentCustomName = unit.customName,
                    defaultName = unit.name,
                    onSave = remember(onSaveName) { { newName: String -> onSaveName(newName); isEditingName = false } },
                    onCancel = remember { { isEditingName = false } }
                )
            }
        }

        // Read once and shared by the editable notes item and the read-only card. A null value is
        // what suppresses the read-only card further down.
        val notes = unit.customNotes()

        // ── Notes (single field) ──
        if (customNotesSlot == null && onSaveNotes != null) {
            // The editing state lives here rather than in the editor, so the header action and the
            // editor stay in step.
            item(key = "notes") {
                InlineNotesEditor(
                    currentNotes = notes,
                    onSave = onSaveNotes,
                    isEditing = isEditingNotes,
                    onEditingChange = remember { { editing: Boolean -> isEditingNotes = editing } }
                )
            }
        }

        // ── Stats header + table (sticky) ──
        val profiles = unit.allModelProfiles
        // With no profiles there is no pinned section at all, and weapons follow the header
        // directly.
        if (profiles.isNotEmpty()) {
            // stickyHeader keeps the whole stats block pinned at the top while the items below it
            // scroll.
            stickyHeader(key = "stats") {
                // The background fill makes the pinned block opaque, so rows scrolling beneath it
                // do not show through.
                WAPStatsSection(
                    profiles = profiles,
                    damageTables = unit.allDamageTables,
                    modifier = Modifier.background(MaterialTheme.colorScheme.background)
                )
            }
        }

        // ── Weapons ──
        if (unit.allWeapons.isNotEmpty()) {
            // Sorting produces the order that the weapon_$i keys index into. A weapon's key
            // therefore follows its place by name, not its place in the unit.
            wapWeaponsSection(this, unit.allWeapons.sortedBy { it.name })
        }

        // ── Wizards and Spells ──
        if (unit.allWizards.isNotEmpty()) {
            // Each wizard gets its own heading, and the full spell list follows the last one.
            // Spells with no wizard fall through to the plain spells section.
            unit.allWizards.forEachIndexed { i, wizard ->
                wapWizardSection(this, wizard,
                    if (i == unit.allWizards.lastIndex) unit.allSpells else emptyList(), abilityTextLineLimit)
            }
        } else if (unit.allSpells.isNotEmpty()) {
            // With no wizards, the spells are listed with no wizard heading but still end with the
            // spells section divider.
            wapSpellsSection(this, unit.allSpells, abilityTextLineLimit)
        }

        // ── Custom notes slot (Edit Mode fields) ──
        if (customNotesSlot != null) {
            // Placed after spells and before special rules. When present, it replaces both the
            // single-field notes editor and the read-only notes card.
            item(key = "custom_notes_slot") {
                customNotesSlot()
            }
        }

        // ── Special Rules (generic abilities) ──
        val visibleAbilities = unit.allAbilities
        // Unlike rules, abilities are not filtered, and each is turned into a name/value pair for
        // the generic section.
        if (visibleAbilities.isNotEmpty()) {
            // The "ability" prefix keeps these keys apart from the "rule" keys of the next
            // section, which is built by the same helper.
            wapGenericSection(this, "Special Rules",
                visibleAbilities.map { a -> a.name to a.value }, "ability", abilityTextLineLimit)
        }

        // ── Rules ──
        val visibleRules = unit.rules.filter { !it.isHidden }
        // Rules marked hidden are dropped before indexing, so indexes in the keys count visible
        // rules only.
        if (visibleRules.isNotEmpty()) {
            // Uses the same abilityTextLineLimit as special rules and spells, so all long
            // descriptions truncate alike.
            wapGenericSection(this, "Rules",
                visibleRules.map { r -> r.name to r.value }, "rule", abilityTextLineLimit)
        }

        // ── Keywords ──
        if (unit.keywords.isNotEmpty() || unit.keywordGroups.isNotEmpty()) {
            // Shown when either flat keywords or keyword groups exist; SharedUnitKeywordsView
            // receives the whole unit.
            item(key = "keywords") {
                SharedUnitKeywordsView(unit = unit)
            }
        }

        // ── Read-only notes ──
        if (customNotesSlot == null && onSaveNotes == null && notes != null) {
            // Shown only when no editing path is given at all (no slot and no onSaveNotes) and the
            // unit has notes.
            item(key = "notes_readonly") {
                WAPNotesReadOnly(notes)
            }
        }
    }
}

// ── Stats section ───────────────────────────────────────────────────────────

@Composable
private fun WAPStatsSection(
    profiles: List<WAPModelProfile>,
    damageTables: List<WAPModelProfile>,
    modifier: Modifier = Modifier
) {
    // The stat header, one row per profile, any damage table rows and a closing divider all sit in
    // one column, so the whole block scrolls and pins as a single sticky item.
    Column(modifier = modifier
        .fillMaxWidth()
    ) {
        // Stats table
        WAPStatsTableHeader()
        // Profiles keep the order given by allModelProfiles, with no sorting.
        profiles.forEach { profile ->
            WAPStatsTableRow(profile)
        }

        // Damage tables (zero to many per unit)
        if (damageTables.isNotEmpty()) {
            // The faint 0.15-alpha divider separates damage rows from profiles; the closing
            // divider at 0.25 alpha is stronger.
            HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.15f))
            // A single label covers all damage tables; their rows follow with no further heading.
            Text(
                text = "Damage Table",
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.padding(start = 8.dp, top = 4.dp, bottom = 2.dp)
            )
            // Damage tables are WAPModelProfile values, so they reuse the profile row and line up
            // with the same stat columns.
            damageTables.forEach { table ->
                WAPStatsTableRow(table)
            }
        }

        // Draws the lower edge of the pinned block against the content scrolling beneath it.
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f))
    }
}

// ── Stats table header ──────────────────────────────────────────────────────

@Composable
private fun WAPStatsTableHeader() {
    // The surfaceVariant fill sets the header apart from the rows, which have no background of
    // their own.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weights add up to 0.22 + 9 × 0.08 = 0.94, and Row shares width in proportion. The
        // name column gets about 0.22 / 0.94 ≈ 23% of the padded width, and each stat column gets
        // about 0.08 / 0.94 ≈ 8.5%.
        WAPHeaderCell("Model", Modifier.weight(0.22f), textAlign = TextAlign.Start)
        WAPHeaderCell("Mv", Modifier.weight(0.08f))
        WAPHeaderCell("WS", Modifier.weight(0.08f))
        WAPHeaderCell("BS", Modifier.weight(0.08f))
        WAPHeaderCell("S", Modifier.weight(0.08f))
        WAPHeaderCell("T", Modifier.weight(0.08f))
        WAPHeaderCell("W", Modifier.weight(0.08f))
        WAPHeaderCell("A", Modifier.weight(0.08f))
        WAPHeaderCell("Ld", Modifier.weight(0.08f))
        WAPHeaderCell("I", Modifier.weight(0.08f))
    }
}

/**
 * Cell order and weights must match WAPStatsTableHeader exactly, or the values drift out from
 * under their column titles.
 */
@Composable
private fun WAPStatsTableRow(profile: WAPModelProfile) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Prefix count if > 1
        val displayName = buildString {
            // count is nullable here. With 5 and "Spearman" the result is "5× Spearman", while
            // null or 1 gives just the name.
            val c = profile.count
            if (c != null && c > 1) append("${c}× ")
            append(profile.name)
        }
        // Unlike the stat cells, the name has no maxLines limit, so a long name can wrap and make
        // the row taller.
        Text(
            text = displayName,
            style = MaterialTheme.typography.bodySmall,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.weight(0.22f)
        )
        // Nine stat cells, Movement through Initiative, in the same order as the header titles Mv
        // to I.
        WAPStatCell(profile.movement, Modifier.weight(0.08f))
        WAPStatCell(profile.weaponSkill, Modifier.weight(0.08f))
        WAPStatCell(profile.ballisticSkill, Modifier.weight(0.08f))
        WAPStatCell(profile.strength, Modifier.weight(0.08f))
        WAPStatCell(profile.toughness, Modifier.weight(0.08f))
        WAPStatCell(profile.wounds, Modifier.weight(0.08f))
        WAPStatCell(profile.attacks, Modifier.weight(0.08f))
        WAPStatCell(profile.leadership, Modifier.weight(0.08f))
        WAPStatCell(profile.initiative, Modifier.weight(0.08f))
    }
}

/**
 * Header titles are limited to one line and centred by default; only the "Model" column passes
 * Start.
 */
@Composable
private fun WAPHeaderCell(text: String, modifier: Modifier, textAlign: TextAlign = TextAlign.Center) {
    // Takes onSurfaceVariant, which pairs with the surfaceVariant fill behind the stats header.
    Text(
        text = text,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = textAlign,
        maxLines = 1,
        modifier = modifier
    )
}

/**
 * A blank value, including one made only of whitespace, becomes "-" drawn in the muted outline
 * colour. Any other value is shown as given in onSurface.
 */
@Composable
private fun WAPStatCell(value: String, modifier: Modifier) {
    Text(
        text = value.ifBlank { "-" },
        style = MaterialTheme.typography.bodySmall,
        textAlign = TextAlign.Center,
        color = if (value.isBlank()) MaterialTheme.colorScheme.outline
        else MaterialTheme.colorScheme.onSurface,
        maxLines = 1,
        modifier = modifier
    )
}

// ── Weapons section ─────────────────────────────────────────────────────────

private fun wapWeaponsSection(scope: LazyListScope, weapons: List<WAPWeapon>) {
    // Emits a label, a column header, one item per weapon and a closing divider. The label, header
    // and divider keys are fixed, so this can run only once per list.
    scope.item(key = "weapons_label") { SharedSectionHeader("Weapons", Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) }
    scope.item(key = "weapons_header") { weaponsHeader() }
    // Keys come from the index in the list passed in, which the caller has already sorted by name.
    weapons.forEachIndexed { i, weapon ->
        scope.item(key = "weapon_$i") {
            Column {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Prefix count if > 1
                    val displayName = buildString {
                        // Here count is a non-null Int. A weapon with count 2 named "Spear" shows
                        // "2× Spear", and count 1 shows just "Spear".
                        if (weapon.count > 1) append("${weapon.count}× ")
                        append(weapon.name)
                    }
                    // The four weights 0.45 / 0.2 / 0.15 / 0.2 add up to 1.0 and must match
                    // weaponsHeader, or cells drift from their titles.
                    Text(
                        text = displayName,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.weight(0.45f)
                    )
                    Text(
                        text = weapon.range.ifBlank { "-" },
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center,
                        color = MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier.weight(0.2f)
                    )
                    Text(
                        text = weapon.strength.ifBlank { "-" },
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center,
                        color = MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier.weight(0.15f)
                    )
                    // Type uses a smaller, muted style than range and strength; a blank type also
                    // shows "-".
                    Text(
                        text = weapon.type.ifBlank { "-" },
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.weight(0.2f)
                    )
                }

                // Abilities line (if any)
                if (weapon.abilities.isNotBlank()) {
                    // The abilities text appears on its own line under the stat row, and only when
                    // it is not blank.
                    Text(
                        text = weapon.abilities,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(start = 8.dp, end = 8.dp, top = 0.dp, bottom = 4.dp)
                    )
                }

                // A thin divider follows every weapon, the last one included, and the section
                // divider comes after it.
                HorizontalDivider(
                    color = MaterialTheme.colorScheme.outline.copy(alpha = 0.12f),
                    modifier = Modifier.padding(horizontal = 8.dp)
                )
            }
        }
    }
    // Ends the weapons block before wizards, spells or rules begin.
    scope.item(key = "weapons_divider") { ForcesSectionDivider() }
}

// Column titles of the weapon rows, with the same weights as the cells.
@Composable
private fun weaponsHeader() {
    // Same padding and primaryContainer fill as the weapon rows' layout, with titles weighted to
    // match the cells.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.primaryContainer)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only the weapon name title is start-aligned, matching the left-aligned name text in each
        // row.
        WAPHeaderCell("Weapon", Modifier.weight(0.45f), TextAlign.Start)
        WAPHeaderCell("Range", Modifier.weight(0.2f))
        WAPHeaderCell("S", Modifier.weight(0.15f))
        WAPHeaderCell("Type", Modifier.weight(0.2f))
    }
}

// ── Wizard section ──────────────────────────────────────────────────────────

private fun wapWizardSection(scope: LazyListScope, wizard: WAPWizard, spells: List<WAPSpell>, abilityTextLineLimit: Int) {
    // Keyed by wizard.id, so each wizard's id must differ from the others to keep keys unique.
    scope.item(key = "wizard_${wizard.id}") {
        Row(
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The level text is added only when wizardLevel is not blank; "3" would read "Level
            // 3".
            Text(
                text = "Wizard",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold
            )
            if (wizard.wizardLevel.isNotBlank()) {
                Text(
                    text = "Level ${wizard.wizardLevel}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
    // The caller passes the spell list only with the last wizard. With two wizards and three
    // spells, it emits heading A, heading B, the three spells and one section divider, because the
    // empty list sent with A emits nothing.
    wapSpellsSection(scope, spells, abilityTextLineLimit)
}

// ── Spells section ──────────────────────────────────────────────────────────

private fun wapSpellsSection(scope: LazyListScope, spells: List<WAPSpell>, abilityTextLineLimit: Int) {
    // An empty list emits nothing, not even the section divider. That keeps wizards without spells
    // from adding dividers.
    if (spells.isEmpty()) return
    // Keys are index-based; only one call per list gets a non-empty list, so spell_$i does not
    // repeat.
    spells.forEachIndexed { i, spell ->
        scope.item(key = "spell_$i") {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
            ) {
                Text(
                    text = spell.name,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Medium
                )

                // Casting value + range + spell level in one line
                val metaParts = buildList {
                    // Blank values and a literal "-" are skipped. Casting "7+", range "24\"" and a
                    // blank level give "Casting: 7+ · Range: 24\"".
                    if (spell.castingValue.isNotBlank() && spell.castingValue != "-")
                        add("Casting: ${spell.castingValue}")
                    if (spell.range.isNotBlank() && spell.range != "-")
                        add("Range: ${spell.range}")
                    if (spell.spellLevel.isNotBlank() && spell.spellLevel != "-")
                        add("Level: ${spell.spellLevel}")
                }
                val metaLine = metaParts.joinToString(" · ")
                // The line is blank only when every part was skipped, so a spell with no meta data
                // shows just its name and details.
                if (metaLine.isNotBlank()) {
                    Text(
                        text = metaLine,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.padding(top = 2.dp)
                    )
                }

                // Long details collapse to abilityTextLineLimit lines through
                // SharedExpandableText.
                if (spell.details.isNotBlank()) {
                    SharedExpandableText(
                        text = spell.details,
                        lineLimit = abilityTextLineLimit,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 2.dp)
                    )
                }
            }
        }
        // Thin dividers go only between spells, never after the last one, where the section
        // divider closes the block.
        if (i < spells.size - 1) {
            scope.item(key = "spell_divider_$i") {
                ForcesThinDivider()
            }
        }
    }
    // Because of the early return, this divider appears only when at least one spell was listed.
    scope.item(key = "spells_section_divider") { ForcesSectionDivider() }
}

// ── Generic section (special rules, rules) ──────────────────────────────────

private fun wapGenericSection(
    scope: LazyListScope,
    header: String,
    items: List<Pair<String, String>>,
    keyPrefix: String,
    abilityTextLineLimit: Int
) {
    // Each entry's key joins the prefix, index and name; the first ability called "Fear" gets
    // "ability_0_Fear". The header and section divider keys also carry the prefix, so several
    // sections can share this helper.
    scope.item(key = "${keyPrefix}_header") { SharedSectionHeader(header, Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) }
    items.forEachIndexed { i, (name, value) ->
        scope.item(key = "${keyPrefix}_${i}_$name") {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
            ) {
                // The name is always shown, even when the value is empty.
                Text(
                    text = name,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Medium
                )
                // The body is skipped when blank or when it only repeats the name, so such entries
                // show just the title.
                if (value.isNotBlank() && value != name) {
                    SharedExpandableText(
                        text = value,
                        lineLimit = abilityTextLineLimit,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 2.dp)
                    )
                }
            }
        }

        // As with spells, thin dividers go only between entries, and a section divider closes the
        // block.
        if (i < items.size - 1) {
            scope.item(key = "${keyPrefix}_divider_$i") { ForcesThinDivider() }
        }
    }
    scope.item(key = "${keyPrefix}_section_divider") { ForcesSectionDivider() }
}

// ── Read-only notes ─────────────────────────────────────────────────────────

@Composable
private fun WAPNotesReadOnly(notes: String) {
    // A translucent primaryContainer at 0.3 alpha sets the read-only notes apart from the rule
    // sections above.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.3f)
        )
    ) {
        // Italic, muted text sets notes apart from rule text; there is no line limit, so the full
        // notes are shown.
        Text(
            text = notes,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontStyle = FontStyle.Italic,
            modifier = Modifier.padding(12.dp)
        )
    }
}

// ── Weapons ────────────────────────────────────────────────────────────────

@Composable
private fun LazyItemScope.weaponsHeaderItem() {
    // A standalone "Weapons" title in labelLarge and the primary colour, with more top padding
    // than bottom.
    Text(
        "Weapons",
        Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 4.dp),
        color      = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold,
        style      = MaterialTheme.typography.labelLarge,
    )
}

/**
 * A column header for weapons using onPrimaryContainer colours, with "Weapon" in titleSmall and
 * the same 0.45 / 0.2 / 0.15 / 0.2 weights as the weapon rows.
 */
@Composable
private fun LazyItemScope.weaponsColumnHeaderItem() {
    // Content is aligned to the top rather than centred, so titles of different heights share one
    // top edge.
    Row(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.primaryContainer)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
    ) {
        // Start-aligned with no explicit weight on the font, unlike the three centred SemiBold
        // titles that follow.
        Text(
            "Weapon",
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            modifier = Modifier.weight(0.45f)
        )
        // The Range, S and Type titles share one style and differ only in text and weight.
        Text(
            "Range",
            style = MaterialTheme.typography.labelSmall,
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(0.2f)
        )

        // The 0.15 weight matches the strength cell in each weapon row.
        Text(
            "S",
            style = MaterialTheme.typography.labelSmall,
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(0.15f)
        )

        // The 0.2 weight matches the type cell in each weapon row.
        Text(
            "Type",
            style = MaterialTheme.typography.labelSmall,
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(0.2f)
        )
    }
}

/**
 * A divider inset by 16dp on both sides at 0.25 alpha.
 */
@Composable
private fun LazyItemScope.weaponsDividerItem() {
    // Both the start and end insets come from horizontal padding.
    HorizontalDivider(
        Modifier.padding(horizontal = 16.dp),
        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f)
    )
}

/**
 * A divider inset only at the start, at the faint 0.15 alpha.
 */
@Composable
private fun LazyItemScope.firstSectionFaintDividerItem() {
    // With the start-only inset, the line runs to the right edge.
    HorizontalDivider(
        Modifier.padding(start = 16.dp),
        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.15f)
    )
}

/**
 * Same start-only inset as the faint variant, but at the stronger 0.25 alpha.
 */
@Composable
private fun LazyItemScope.firstSectionDividerItem() {
    // Matches the closing divider alpha of the stats block.
    HorizontalDivider(
        Modifier.padding(start = 16.dp),
        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f)
    )
}

/**
 * Draws the same as the first-section faint divider: start inset 16dp at 0.15 alpha.
 */
@Composable
private fun LazyItemScope.secondSectionFaintDividerItem() {
    // The 0.15 alpha matches the faint divider above the damage table.
    HorizontalDivider(
        Modifier.padding(start = 16.dp),
        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.15f)
    )
}

/**
 * Draws the same as the first-section divider: start inset 16dp at 0.25 alpha.
 */
@Composable
private fun LazyItemScope.secondSectionDividerItem() {
    // Only the start edge is inset, as with the other section dividers.
    HorizontalDivider(
        Modifier.padding(start = 16.dp),
        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f)
    )
}
