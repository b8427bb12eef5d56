/*
 * Renders a roster or a single unit as plain text at one of three detail levels. `export` walks
 * the roster's forces through `appendForce` and `appendSelection`, which call each other
 * recursively over the `SelectionVO` tree. `exportUnit` starts from a `GenericUnit` and walks its
 * raw selection tree to collect profiles and rules. Every helper writes into the one
 * `StringBuilder` passed down to it, and nothing is kept between calls. `formatCosts` is shared by
 * all roster-level lines, and the granularity decides which sections are written.
 */
package com.selvivia.forcescore.export

import com.selvivia.bsparse.vo.CostVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.RuleVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GenericRule
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.RuleInterface

/**
 * Formats a [RosterVO] as plain text for clipboard export.
 */
object RosterTextExporter {

    // ═══════════════════════════════════════════════════════
    // Roster-level export
    // ═══════════════════════════════════════════════════════

    fun export(roster: RosterVO, granularity: ExportGranularity): String {
        // Output order is header, each force, the TOTAL line, then roster notes for FULL only.
        val sb = StringBuilder()

        // Computed once and reused for both the header and the TOTAL line; an empty result means
        // no cost survived filtering, so both cost parts are left out.
        val totalCosts = formatCosts(roster.costs)
        val costSuffix = if (totalCosts.isNotEmpty()) " [$totalCosts]" else ""
        sb.appendLine("++ ${roster.name}$costSuffix ++")
        sb.appendLine("Game System: ${roster.gameSystemName}")

        // Each force is preceded by a blank line; a null forces list yields only the two header
        // lines.
        roster.forces?.forEach { force ->
            sb.appendLine()
            appendForce(sb, force, granularity)
        }

        if (totalCosts.isNotEmpty()) {
            sb.appendLine()
            sb.append("TOTAL: [$totalCosts]")
        }

        // Roster-level custom notes (FULL only)
        if (granularity == ExportGranularity.FULL) {
            val notes = roster.customNotes
            // The `isNullOrBlank` check smart-casts `notes` to non-null, so the `trim` below
            // compiles without a null check.
            if (!notes.isNullOrBlank()) {
                sb.appendLine()
                sb.appendLine()
                sb.appendLine("ROSTER NOTES:")
                sb.append(notes.trim())
            }
        }

        // `appendForce` always ends with blank lines, so `trimEnd` removes the trailing newlines
        // when no TOTAL line or notes follow.
        return sb.toString().trimEnd()
    }

    /**
     * Writes the force header, then its selections grouped by category, then its ungrouped
     * selections, then nested forces through recursion; nested forces are not indented further.
     */
    private fun appendForce(sb: StringBuilder, force: ForceVO, granularity: ExportGranularity) {
        val costs = formatCosts(force.costs)
        val costSuffix = if (costs.isNotEmpty()) " [$costs]" else ""
        sb.appendLine("+ ${force.catalogueName}: ${force.name}$costSuffix +")
        sb.appendLine()

        // Group selections by primary category name, preserving natural order
        val selections = force.selections ?: emptyList()
        // The `LinkedHashMap` keeps categories in first-seen order, which the stable sort below
        // keeps for categories that have no rank.
        val grouped = LinkedHashMap<String, MutableList<SelectionVO>>()
        val ungrouped = mutableListOf<SelectionVO>()

        for (sel in selections) {
            // Only the first category whose `primary` string equals "true" counts; selections with
            // none fall into `ungrouped`.
            val primaryCat = sel.categories?.firstOrNull { it.primary == "true" }?.name
            if (primaryCat != null) {
                grouped.getOrPut(primaryCat) { mutableListOf() }.add(sel)
            } else {
                ungrouped.add(sel)
            }
        }

        // Build sort ordering from force.categories
        val catOrder = force.categories
            ?.mapIndexed { index, cat -> cat.name to index }
            ?.toMap() ?: emptyMap<String, Int>()

        // Example: `force.categories` [HQ, Troops] and first-seen keys [Troops, Elites, HQ] give
        // HQ(0), Troops(1), Elites(MAX_VALUE). If a name repeats in `force.categories`, `toMap`
        // keeps its last index.
        val sortedGroupKeys = grouped.keys.sortedBy { catOrder[it] ?: Int.MAX_VALUE }

        for (category in sortedGroupKeys) {
            sb.appendLine("$category:")
            grouped[category]?.forEach { sel ->
                appendSelection(sb, sel, granularity, 0)
            }
            sb.appendLine()
        }

        // Ungrouped selections come after all categories and get no heading line.
        if (ungrouped.isNotEmpty()) {
            ungrouped.forEach { sel ->
                appendSelection(sb, sel, granularity, 0)
            }
            sb.appendLine()
        }

        // Nested forces
        force.forces?.forEach { nested ->
            appendForce(sb, nested, granularity)
        }
    }

    /**
     * Each indent level adds two spaces; top-level selections get "•" and children get "-".
     */
    private fun appendSelection(sb: StringBuilder, sel: SelectionVO, granularity: ExportGranularity, indent: Int) {
        val prefix = "  ".repeat(indent)
        val bullet = if (indent == 0) "•" else "-"
        val costs = formatCosts(sel.costs)
        val costStr = if (costs.isNotEmpty()) " [$costs]" else ""
        // `number` is a string; non-numeric text counts as 1, and only counts above 1 are shown,
        // so "3" gives " x3" while "0" gives nothing.
        val count = sel.number.toIntOrNull() ?: 1
        val countStr = if (count > 1) " x$count" else ""
        val customName = sel.customName
        val customSuffix = if (!customName.isNullOrBlank()) " \"$customName\"" else ""

        // Example line: `  - Bolter "Bob" x2 [10pts]`.
        sb.appendLine("$prefix$bullet ${sel.name}$customSuffix$countStr$costStr")

        // TOURNAMENT does not recurse, so only top-level selection lines appear.
        when (granularity) {
            ExportGranularity.TOURNAMENT -> {
                // Unit names only — nothing else
            }
            ExportGranularity.STANDARD -> {
                // Recurse into nested child selections only
                sel.selections?.forEach { child ->
                    appendSelection(sb, child, granularity, indent + 1)
                }
            }
            // In FULL, children are written before this selection's own profiles and rules, so
            // those lines follow the whole child subtree. They use this selection's prefix plus
            // two spaces.
            ExportGranularity.FULL -> {
                // Children
                sel.selections?.forEach { child ->
                    appendSelection(sb, child, granularity, indent + 1)
                }

                // Profiles (weapons first, then other stat blocks)
                appendProfiles(sb, sel.profiles, prefix)

                // Rules/Abilities
                appendRules(sb, sel.rules, prefix)

                // Custom notes
                val notes = sel.customNotes
                if (!notes.isNullOrBlank()) {
                    sb.appendLine("$prefix  NOTES: ${notes.trim()}")
                }
            }
        }
    }

    /**
     * A profile counts as a weapon when its `typeName` contains "weapon" or "attack", ignoring
     * case; all others are listed after the weapons.
     */
    private fun appendProfiles(sb: StringBuilder, profiles: List<com.selvivia.bsparse.vo.ProfileVO>?, prefix: String) {
        if (profiles.isNullOrEmpty()) return

        val weaponProfiles = profiles.filter {
            it.typeName.contains("weapon", ignoreCase = true) ||
            it.typeName.contains("attack", ignoreCase = true)
        }
        // The complement of `weaponProfiles`, keeping the original order.
        val otherProfiles = profiles.filter { it !in weaponProfiles }

        if (weaponProfiles.isNotEmpty()) {
            sb.appendLine("${prefix}  WEAPONS:")
            for (weapon in weaponProfiles) {
                // Characteristics with blank values are dropped. Weapons join the rest with " | "
                // and lead with " | ", giving `Gun | Range: 24" | S: 4`, while other profiles use
                // ", " inside parentheses.
                val chars = weapon.characteristics?.filter { it.value().isNotBlank() }
                    ?.joinToString(" | ") { "${it.name}: ${it.value()}" } ?: ""
                val charStr = if (chars.isNotEmpty()) " | $chars" else ""
                sb.appendLine("${prefix}    ${weapon.name}$charStr")
            }
        }

        for (profile in otherProfiles) {
            val chars = profile.characteristics?.filter { it.value().isNotBlank() }
                ?.joinToString(", ") { "${it.name}: ${it.value()}" } ?: ""
            val charStr = if (chars.isNotEmpty()) " ($chars)" else ""
            sb.appendLine("${prefix}  ${profile.typeName}: ${profile.name}$charStr")
        }
    }

    private fun appendRules(sb: StringBuilder, rules: List<com.selvivia.bsparse.vo.RuleVO>?, prefix: String) {
        // A null or empty list writes no ABILITIES heading at all.
        if (rules.isNullOrEmpty()) return
        sb.appendLine("${prefix}  ABILITIES:")
        for (rule in rules) {
            val desc = rule.description
            // A blank description prints the rule name alone.
            if (!desc.isNullOrBlank()) {
                val name = rule.name
                sb.appendLine("${prefix}    $name: ${desc.trim()}")
            } else {
                sb.appendLine("${prefix}    ${rule.name}")
            }
        }
    }

    // ═══════════════════════════════════════════════════════════
    // Per-unit export
    // ═══════════════════════════════════════════════════════════

    /** Export a single unit as plain text. */
    fun exportUnit(unit: GenericUnit, granularity: ExportGranularity): String {
        // Unlike `export`, the result is not trimmed; it always ends with the game system's
        // display name and no trailing newline.
        val sb = StringBuilder()
        // A non-blank custom name is quoted after the unit name.
        val displayName = if (!unit.customName.isNullOrBlank())
            "${unit.name} \"${unit.customName}\"" else unit.name

        sb.appendLine("═══════════════════════════════")
        sb.appendLine(displayName)
        // The Tag line is written only when `tag()` returns non-null.
        unit.tag()?.let { tag -> sb.appendLine("Tag: $tag") }
        sb.appendLine("═══════════════════════════════")

        // Cost using game-system-specific names
        val primaryName = unit.gameSystem.primaryCostName()
        // `primaryCost` is printed as given, with none of `formatCosts`' zero filtering. The
        // secondary cost appears only when non-empty, with its name only if the game system
        // supplies one.
        sb.append("Cost: ${unit.primaryCost} $primaryName")
        val secondary = unit.secondaryCost
        if (!secondary.isNullOrEmpty()) {
            val secondaryName = unit.gameSystem.secondaryCostName()
            if (secondaryName != null)
                sb.append(" | $secondary $secondaryName")
            else
                sb.append(" | $secondary")
        }
        sb.appendLine()

        // Models / count
        val count = unit.count
        // A null, empty or exactly "1" count is not shown.
        if (!count.isNullOrEmpty() && count != "1") {
            sb.appendLine("Models: $count")
        }

        // Roles
        val roles = unit.battlefieldRoles()
        if (roles.isNotEmpty()) {
            sb.appendLine("Role: ${roles.joinToString(", ")}")
        }

        // TOURNAMENT keeps only the header lines above. STANDARD adds selections. FULL adds
        // selections, keywords, profiles, abilities, rules, special flags and notes, in that
        // order.
        when (granularity) {
            ExportGranularity.TOURNAMENT -> {
                // Name handled above, nothing else
            }
            ExportGranularity.STANDARD -> {
                appendUnitChildren(sb, unit)
            }
            ExportGranularity.FULL -> {
                appendUnitChildren(sb, unit)
                appendUnitKeywords(sb, unit)
                // Profiles (stat blocks, weapons, etc.)
                appendUnitProfiles(sb, unit)
                // Abilities
                appendUnitAbilities(sb, unit)
                // Visible rules
                appendUnitRules(sb, unit)
                // Special unit types / flags
                appendUnitSpecialTypes(sb, unit)
                // Custom notes
                val notes = unit.customNotes()
                // Unit notes are printed untrimmed, unlike roster and selection notes.
                if (!notes.isNullOrEmpty()) {
                    sb.appendLine()
                    sb.appendLine("═══ NOTES ═══")
                    sb.appendLine(notes)
                }
            }
        }

        // Footer with game system name
        sb.appendLine("═══════════════════════════════")
        sb.append(unit.gameSystem.displayName)

        return sb.toString()
    }

    /** Child selections of the unit. */
    private fun appendUnitChildren(sb: StringBuilder, unit: GenericUnit) {
        val children = unit.children
        // Like the other unit sections, this one starts with a blank line and a heading, and is
        // skipped entirely when it would be empty.
        if (children.isEmpty()) return
        sb.appendLine()
        sb.appendLine("═══ SELECTIONS ═══")
        for (child in children) {
            sb.append("• ${child.name}")
            // A cost of "0" or an empty cost is skipped; the label is always "pts", whatever the
            // game system's cost name is.
            if (child.primaryCost != "0" && child.primaryCost.isNotEmpty()) {
                sb.append(" (+${child.primaryCost} pts)")
            }
            val childCount = child.count
            if (!childCount.isNullOrEmpty() && childCount != "1") {
                sb.append(" x$childCount")
            }
            sb.appendLine()
        }
    }

    /** Keywords and keyword groups of the unit. */
    private fun appendUnitKeywords(sb: StringBuilder, unit: GenericUnit) {
        val keywords = unit.keywords
        if (keywords.isNotEmpty()) {
            sb.appendLine()
            sb.appendLine("═══ KEYWORDS ═══")
            sb.appendLine(keywords.joinToString(", "))
        }

        // Also show keyword groups
        val keywordGroups = unit.keywordGroups
        if (keywordGroups.isNotEmpty()) {
            sb.appendLine()
            sb.appendLine("═══ KEYWORD GROUPS ═══")
            // Each group entry is destructured into a group name and its keywords, giving one line
            // per group.
            for ((groupName, groupKeywords) in keywordGroups) {
                sb.appendLine("$groupName: ${groupKeywords.joinToString(", ")}")
            }
        }
    }

    /** Profiles from the unit's selection tree, grouped by type name. */
    private fun appendUnitProfiles(sb: StringBuilder, unit: GenericUnit) {
        // Profiles come from a pre-order walk, so a selection's own profiles come before those of
        // its children.
        val allProfiles = collectSelectionProfiles(unit.selection)
        if (allProfiles.isEmpty()) return

        // Split profiles into unit stats, weapons and the rest by their type name.
        val unitProfiles = allProfiles.filter {
            it.typeName.contains("Unit", ignoreCase = true) ||
            it.typeName.contains("Model", ignoreCase = true) ||
            it.typeName.contains("Characteristic", ignoreCase = true)
        }
        val weaponProfiles = allProfiles.filter {
            it.typeName.contains("Weapon", ignoreCase = true) ||
            it.typeName.contains("Ranged", ignoreCase = true) ||
            it.typeName.contains("Melee", ignoreCase = true) ||
            it.typeName.contains("Attack", ignoreCase = true)
        }
        val otherProfiles = allProfiles.filter { it !in unitProfiles && it !in weaponProfiles }

        // Unit stat profiles (compact key:value format)
        if (unitProfiles.isNotEmpty()) {
            sb.appendLine()
            sb.appendLine("═══ UNIT PROFILE ═══")
            for (profile in unitProfiles) {
                val name = profile.name
                // An empty profile name omits the heading line, but its characteristics are still
                // listed.
                if (name.isNotEmpty()) sb.appendLine("$name:")
                for (ch in profile.characteristics ?: emptyArray()) {
                    val value = ch.value()
                    // Empty values and "-" placeholders are skipped in all three profile sections.
                    if (value.isNotEmpty() && value != "-") {
                        sb.appendLine("  ${ch.name}: $value")
                    }
                }
            }
        }

        // Weapons
        if (weaponProfiles.isNotEmpty()) {
            sb.appendLine()
            sb.appendLine("═══ WEAPONS ═══")
            for (weapon in weaponProfiles) {
                sb.appendLine("• ${weapon.name}")
                for (ch in weapon.characteristics ?: emptyArray()) {
                    val value = ch.value()
                    if (value.isNotEmpty() && value != "-") {
                        sb.appendLine("  ${ch.name}: $value")
                    }
                }
            }
        }

        // Other profiles
        if (otherProfiles.isNotEmpty()) {
            sb.appendLine()
            sb.appendLine("═══ OTHER PROFILES ═══")
            for (profile in otherProfiles) {
                // Other profiles show their `typeName` in parentheses because they have no section
                // of their own.
                sb.appendLine("• ${profile.name} (${profile.typeName})")
                for (ch in profile.characteristics ?: emptyArray()) {
                    val value = ch.value()
                    if (value.isNotEmpty() && value != "-") {
                        sb.appendLine("  ${ch.name}: $value")
                    }
                }
            }
        }
    }

    /** Abilities via GenericUnit.getAllAbilities(). */
    private fun appendUnitAbilities(sb: StringBuilder, unit: GenericUnit) {
        val abilities = unit.allAbilities
        if (abilities.isEmpty()) return
        sb.appendLine()
        sb.appendLine("═══ ABILITIES ═══")
        for (ability in abilities) {
            sb.append("• ${ability.name}")
            // The value is shown only when it adds something, which avoids lines like "X: X".
            if (ability.value.isNotEmpty() && ability.value != ability.name) {
                sb.append(": ${ability.value}")
            }
            sb.appendLine()
        }
    }

    /** Non-hidden rules from the unit's selection tree. */
    private fun appendUnitRules(sb: StringBuilder, unit: GenericUnit) {
        // Rules are deduplicated by name before hidden ones are removed. If the first rule of a
        // name is hidden, a later visible rule with the same name is not shown.
        val allRules = collectSelectionRules(unit.selection, unit.gameSystem)
        // Filter to visible rules only
        val filteredRules = allRules.filter { !it.isHidden }
        if (filteredRules.isEmpty()) return
        sb.appendLine()
        sb.appendLine("═══ RULES ═══")
        for (rule in filteredRules) {
            sb.append("• ${rule.name}")
            if (rule.value.isNotEmpty() && rule.value != rule.name) {
                sb.append(": ${rule.value}")
            }
            sb.appendLine()
        }
    }

    /** Special unit types / boolean flags of the unit. */
    private fun appendUnitSpecialTypes(sb: StringBuilder, unit: GenericUnit) {
        // Flags are checked in this fixed order and written on one comma-separated line.
        val flags = mutableListOf<String>()

        if (unit.isChief) flags.add("Warlord/Leader")
        if (unit.isTerrain) flags.add("Terrain")
        if (unit.isEndlessSpell) flags.add("Endless Spell")
        if (unit.isIncarnate) flags.add("Incarnate")
        if (unit.hasTrait()) flags.add("Has Trait")
        if (unit.hasMountTrait()) flags.add("Has Mount Trait")
        if (unit.hasRelic()) flags.add("Has Relic")

        if (flags.isNotEmpty()) {
            sb.appendLine()
            sb.appendLine("═══ SPECIAL ═══")
            sb.appendLine(flags.joinToString(", "))
        }
    }

    /** Recursively collect all ProfileVO instances from a SelectionVO tree. */
    private fun collectSelectionProfiles(selection: SelectionVO): List<ProfileVO> {
        // Recursion depth equals the depth of the selection tree.
        val result = mutableListOf<ProfileVO>()
        selection.profiles?.let { result.addAll(it) }
        selection.selections?.forEach { child -> result.addAll(collectSelectionProfiles(child)) }
        return result
    }

    /** Collect all RuleVO instances from a SelectionVO tree, wrap in game-system-aware GenericRule. */
    private fun collectSelectionRules(selection: SelectionVO, gameSystem: GameSystem): List<RuleInterface> {
        // Walk raw SelectionVO tree for RuleVO instances (first rule per name wins), wrap in GenericRule
        val seen = LinkedHashMap<String, RuleVO>()
        // The `LinkedHashMap` keeps rules in the order first met during the pre-order walk.
        visitSelectionRules(seen, selection)
        return seen.values.map { GenericRule(it, gameSystem) }
    }

    // ═══════════════════════════════════════════════════════════
    // Helpers
    // ═══════════════════════════════════════════════════════════

    private fun visitSelectionRules(
        seen: LinkedHashMap<String, com.selvivia.bsparse.vo.RuleVO>,
        sel: SelectionVO
    ) {
        // Only the first rule of each name is kept; same-named rules found later or deeper are
        // ignored.
        sel.rules?.forEach { rule ->
            if (!seen.containsKey(rule.name)) {
                seen[rule.name] = rule
            }
        }
        sel.selections?.forEach { child -> visitSelectionRules(seen, child) }
    }

    /**
     * Turns costs into a comma-separated string such as "100pts, 2 Command Points", or "" when
     * costs are null or none survive filtering.
     */
    private fun formatCosts(costs: Iterable<CostVO>?): String {
        if (costs == null) return ""
        // Values that parse to zero, or do not parse at all, are dropped. Cost names starting with
        // "Force Category" are dropped too.
        return costs
            .filter { (it.value.toDoubleOrNull() ?: 0.0) != 0.0 }
            .filterNot { it.name.trim().startsWith("Force Category", ignoreCase = true) }
            .joinToString(", ") { cost ->
                val v = cost.value.toDoubleOrNull() ?: 0.0
                // Whole numbers drop the decimal part, so "100.0" gives "100" and "2.5" stays
                // "2.5". The `isInfinite` check keeps infinities, which equal their own floor,
                // away from `toLong`.
                val num = if (v == Math.floor(v) && !v.isInfinite()) v.toLong().toString() else v.toString()
                // Value and name are separated by a space only when the cost name itself contains a space
                val sep = if (cost.name.trim().contains(' ')) " " else ""
                "$num$sep${cost.name}"
            }
    }
}
