package com.selvivia.forcescore.export

import com.selvivia.bsparse.vo.CostVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.warhammer40k.LeaderAttachments
import java.util.Locale

/**
 * Builds plain text in the style of the official Warhammer 40,000 app export from a
 * parsed 40k roster.
 *
 * ### Format
 *
 * ```
 * Roster Name (2,000 Points)
 *
 * Blood Angels
 * Feast of Blood (2 Detachment Points)
 * Strike Force (2,000 Points)
 *
 * ATTACHED UNITS
 *
 * Attached unit 1
 *
 * Leader Name (100 Points)
 *   • Attached as: Leader (Character)
 *   • Warlord
 *   • Enhancements: Example Enhancement
 *
 * Bodyguard Name (85 Points)
 *   • Attached as: Bodyguard (Battleline)
 *
 * BATTLELINE
 *
 * Assault Intercessors (85 Points)
 *   • 4x Assault Intercessor
 *      ◦ 1x Auto Bolt Rifle
 *   • 1x Astartes Chainsword
 *
 * Exported with Forces
 * ```
 */
object GwAppTextExporter {

    private const val FOOTER = "Exported with Forces"

    /** Label used when the parsed roster carries no detachment. */
    const val UNKNOWN_DETACHMENT = "No Detachment"

    /** Whether this roster belongs to a Warhammer 40,000 game system. */
    fun isSupported(roster: RosterVO): Boolean =
        roster.gameSystemName.let { it.contains("40,000") || it.contains("40000") || it.contains("40k", ignoreCase = true) }

    /**
     * Builds the app-style text for [roster], or returns `null` when this exporter does
     * not apply (a non-40k roster, or one with no forces to export).
     */
    fun export(roster: RosterVO): String? {
        // Matches game system names containing "40,000", "40000" or "40k" in any case.
        if (!isSupported(roster)) return null
        val force = roster.forces?.firstOrNull() ?: return null
        // This is a depth-first list with each force before its children, so exportHolder prefers
        // the outermost force carrying a label.
        val allForces = roster.forces.orEmpty().flatMap { collectForces(it) }

        val out = StringBuilder()

        // ── ROSTER TITLE ────────────────────────────────────────────────────────────
        val title = roster.name.ifBlank { "Roster" }
        // Used when the roster has no points cost of its own. It sums top-level forces only, and a
        // force without points adds 0.
        val total = pointsOf(roster.costs) ?: roster.forces.orEmpty().sumOf { pointsOf(it.costs) ?: 0 }
        out.appendLine("$title (${formatPoints(total)} Points)")
        out.appendLine()

        // ── FACTION + DETACHMENT + DISPOSITION + BATTLE SIZE ─────────────────────────
        out.appendLine(factionName(force))
        // Each configuration line is read from whichever force in the tree first carries that
        // label. The disposition line is omitted when there is no choice.
        val disposition = configurationChoice(exportHolder(allForces, force, "Force Disposition"), "Force Disposition")?.name?.stripPointsSuffix()
        out.appendLine(detachmentLine(exportHolder(allForces, force, "Detachment")))
        if (disposition != null) out.appendLine(disposition)
        battleSizeLine(exportHolder(allForces, force, "Battle Size"))?.let { out.appendLine(it) }

        // ── ATTACHED UNITS ──────────────────────────────────────────────────────────
        val allSelections = allForces.flatMap { units(it) }
        val attachmentIndex = LeaderAttachments.buildIndex(allSelections)
        val renderedAttachedUnits = linkedSetOf<String>()
        if (!attachmentIndex.isEmpty) {
            out.appendLine()
            out.appendLine("ATTACHED UNITS")
            var n = 0
            // Attached units are numbered in roster selection order, with every leader printed
            // before its bodyguard.
            allSelections.forEach { bodyguard ->
                val leaders = attachmentIndex.bodyguardIdToLeaders[bodyguard.id].orEmpty()
                if (leaders.isNotEmpty()) {
                    out.appendLine()
                    out.appendLine("Attached unit ${++n}")
                    leaders.forEach { leader ->
                        renderedAttachedUnits += leader.id
                        val role = LeaderAttachments.persistedRole(leader)
                            ?: LeaderAttachments.attachmentRole(leader)
                            ?: LeaderAttachments.AttachmentRole.LEADER
                        // Role resolution order is the persisted role, then the inferred role,
                        // then LEADER.
                        out.appendUnit(leader, "${roleLabel(role)} (${primaryCategory(leader) ?: "Character"})")
                    }
                    renderedAttachedUnits += bodyguard.id
                    out.appendUnit(bodyguard, "Bodyguard (${primaryCategory(bodyguard) ?: "Battleline"})")
                }
            }
        }

        // ── UNIT SECTIONS BY CATEGORY ───────────────────────────────────────────────
        // Units not already shown as part of an attached unit, bucketed by primary
        // category; whatever no bucket claims is listed under OTHER DATASHEETS.
        val remaining = allSelections.filterNot { it.id in renderedAttachedUnits }
        val sections = listOf(
            "CHARACTERS" to remaining.filter { primaryCategory(it).equals("Character", ignoreCase = true) },
            "BATTLELINE" to remaining.filter { primaryCategory(it).equals("Battleline", ignoreCase = true) },
            "DEDICATED TRANSPORTS" to remaining.filter { primaryCategory(it).equals("Dedicated Transport", ignoreCase = true) },
        )
        // Each unit has a single primary category, so it lands in at most one bucket. Units in no
        // bucket fall to OTHER DATASHEETS.
        val placed = sections.flatMap { it.second }.map { it.id }.toSet()
        val other = remaining.filterNot { it.id in placed }
        // Sections print in this fixed order, and empty ones are left out.
        for ((label, members) in sections + ("OTHER DATASHEETS" to other)) {
            if (members.isNotEmpty()) {
                out.appendLine()
                out.appendLine(label)
                members.forEach { out.appendUnit(it, null) }
            }
        }

        out.appendLine()
        // The footer ends the text with no trailing newline.
        out.append(FOOTER)
        return out.toString()
    }

    /** Every force in the roster tree, the root included — detachment configuration may be
     *  nested below it. */
    private fun collectForces(force: ForceVO): List<ForceVO> =
        listOf(force) + (force.forces ?: emptyList()).flatMap { collectForces(it) }

    /** The faction line: the catalogue faction, or the force name when the catalogue name is blank. */
    fun factionName(force: ForceVO): String =
        (force.catalogueName.takeIf { it.isNotBlank() } ?: force.name).substringAfterLast(" - ").trim()

    private fun detachmentLine(force: ForceVO): String {
        val detachments = configurationChoices(force, "Detachment")
        // A force with no detachment choice still prints a detachment line, at 0 points.
        if (detachments.isEmpty()) return "$UNKNOWN_DETACHMENT (0 Detachment Points)"
        val names = detachments.map { it.name.stripPointsSuffix() }
        // DP comes from the first cost whose name contains "Detachment" or equals "DP". "2.0"
        // gives 2. A missing or unparsable value gives 0, and negatives are clamped to 0.
        val dp = detachments.sumOf { choice ->
            ((choice.costs?.firstOrNull { it.name.contains("Detachment", ignoreCase = true) || it.name.equals("DP", ignoreCase = true) }?.value)?.trim()?.toDoubleOrNull()?.toInt() ?: 0).coerceAtLeast(0)
        }
        // Gives "A", "A and B", or "A, B and C" for three or more.
        val joined = if (names.size <= 2) names.joinToString(" and ") else names.dropLast(1).joinToString(", ") + " and " + names.last()
        return "$joined ($dp Detachment Points)"
    }

    private fun battleSizeLine(force: ForceVO): String? {
        val choice = configurationChoice(force, "Battle Size") ?: return null
        val name = choice.name.stripPointsSuffix()
        // A choice without points of its own takes them from its known battle size name.
        val points = pointsOf(choice.costs)?.takeIf { it > 0 }
            ?: battleSizePoints.entries.firstOrNull { name.lowercase(Locale.ROOT).contains(it.key) }?.value
            ?: return name
        return "$name (${formatPoints(points)} Points)"
    }

    /** The first option chosen under the force's [label] configuration selection. */
    private fun configurationChoice(force: ForceVO, label: String): SelectionVO? =
        configurationChoices(force, label).firstOrNull()

    /** The options chosen under the force's [label] configuration selection. */
    private fun configurationChoices(force: ForceVO, label: String): List<SelectionVO> {
        // The container is the force's first selection with the label as its name. A child sharing
        // that name is not counted as a choice.
        val container = force.selections?.firstOrNull { it.name.equals(label, ignoreCase = true) } ?: return emptyList()
        return container.selections.orEmpty().filterNot { it.name.equals(label, ignoreCase = true) }
    }

    private fun StringBuilder.appendUnit(unit: SelectionVO, attachedAs: String?) {
        appendLine()
        // Points cover the whole subtree, so wargear and enhancement costs are included.
        appendLine("${unit.name} (${formatPoints(unitPoints(unit))} Points)")
        attachedAs?.let { appendLine("  • Attached as: $it") }
        if (holdsWarlord(unit)) appendLine("  • Warlord")
        val enhancements = collectEnhancements(unit)
        if (enhancements.isNotEmpty()) {
            appendLine("  • Enhancements: ${enhancements.joinToString(", ") { it.name }}")
        }

        // Model entries anywhere in the unit's subtree carry their own wargear; everything
        // else is gathered as unit-level wargear.
        val models = mutableListOf<ModelLine>()
        val looseWargear = mutableListOf<SelectionVO>()
        collectModels(unit, models, looseWargear)

        mergeModels(models).forEach { model ->
            appendLine("  • ${model.count}x ${model.name}")
            model.wargear.entries.sortedBy { it.key.lowercase(Locale.ROOT) }.forEach { (weapon, n) ->
                appendLine("     ◦ ${n}x $weapon")
            }
        }

        // Wargear belonging to no specific model is listed directly under the unit.
        val loose = linkedMapOf<String, Int>()
        // Loose wargear with the same name is summed across all non-model subtrees. Lines are then
        // sorted case-insensitively.
        looseWargear.forEach { loose[it.name] = (loose[it.name] ?: 0) + it.count() }
        loose.entries.sortedBy { it.key.lowercase(Locale.ROOT) }.forEach { (weapon, n) ->
            appendLine("  • ${n}x $weapon")
        }
    }

    /** One model line of a rendered unit with its wargear counts: `2x Intercessor`. */
    private class ModelLine(val name: String, var count: Int, val wargear: LinkedHashMap<String, Int>)

    /**
     * Walks a unit's subtree collecting each model entry and the wargear its own subtree
     * carries. Subtrees holding no model entry are gathered separately as loose wargear.
     */
    private fun collectModels(parent: SelectionVO, models: MutableList<ModelLine>, loose: MutableList<SelectionVO>) {
        parent.selections.orEmpty().forEach { child ->
            if (isWarlord(child) || isEnhancement(child)) return@forEach
            when {
                child.type == "model" -> {
                    val wargear = linkedMapOf<String, Int>()
                    leafWargear(child).forEach { wargear[it.name] = (wargear[it.name] ?: 0) + it.count() }
                    models += ModelLine(child.modelName(), child.count(), wargear)
                }
                // Group entries that hold a model somewhere below are descended into, so nested
                // models keep their own wargear.
                child.containsModel() -> collectModels(child, models, loose)
                // No model entry beneath — treat the whole subtree as unit-level wargear.
                else -> loose += leafWargear(child, includeSelf = true)
            }
        }
    }

    /** A subtree holds model entries when any selection inside it is a model. */
    private fun SelectionVO.containsModel(): Boolean =
        selections.orEmpty().any { it.type == "model" || it.containsModel() }

    /**
     * Merges model entries of the same name that carry the same wargear per model, so
     * they read as one line. Models with differing wargear stay separate.
     */
    private fun mergeModels(models: List<ModelLine>): List<ModelLine> {
        val merged = mutableListOf<ModelLine>()
        for (model in models) {
            // Per-model counts use integer division, so 2 models holding 4 rifles read as 2 each.
            // Matching names with equal per-model loadouts merge: 2x with 2 rifles and 3x with 3
            // rifles become 5x with 5.
            val existing = merged.firstOrNull { it.name == model.name && it.perModel() == model.perModel() }
            if (existing == null) {
                merged += model
            } else {
                // This mutates the first matching ModelLine in place. Counts and wargear both
                // grow, so its per-model ratio holds for later comparisons.
                existing.count += model.count
                model.wargear.forEach { (weapon, n) -> existing.wargear[weapon] = (existing.wargear[weapon] ?: 0) + n }
            }
        }
        return merged
    }

    /**
     * Clamping count to at least 1 keeps the division defined.
     */
    private fun ModelLine.perModel(): Map<String, Int> =
        wargear.mapValues { it.value / count.coerceAtLeast(1) }

    /** Name of a model entry with its loadout suffix (` w/ …`) stripped. */
    private fun SelectionVO.modelName(): String {
        // "Intercessor w/ Bolt Rifle" gives "Intercessor". The regex needs whitespace before "w/",
        // and an empty result falls back to the full name.
        val bare = loadoutSuffix.replace(name, "").trim()
        return bare.ifEmpty { name }
    }

    /**
     * Enhancements are found at any depth, but the search does not go inside an enhancement.
     */
    private fun collectEnhancements(unit: SelectionVO): List<SelectionVO> =
        unit.selections.orEmpty().flatMap { child ->
            if (isEnhancement(child)) listOf(child) else collectEnhancements(child)
        }

    /** The leaf selections beneath [selection], skipping warlord and enhancement entries;
     *  a selection without such children counts as a leaf itself when [includeSelf]. */
    private fun leafWargear(selection: SelectionVO, includeSelf: Boolean = false): List<SelectionVO> {
        val children = selection.selections.orEmpty().filterNot { isWarlord(it) || isEnhancement(it) }
        // At the top call includeSelf is false, so a model with no children yields no wargear
        // rather than listing itself.
        if (children.isEmpty()) return if (includeSelf) listOf(selection) else emptyList()
        return children.flatMap { leafWargear(it, includeSelf = true) }
    }

    private fun isWarlord(selection: SelectionVO): Boolean = selection.name.equals("Warlord", ignoreCase = true)

    private fun holdsWarlord(selection: SelectionVO): Boolean =
        selection.selections.orEmpty().any { isWarlord(it) || holdsWarlord(it) }

    /**
     * A selection counts as an enhancement by its category, or by a positive "Enhancement(s)"
     * cost.
     */
    private fun isEnhancement(selection: SelectionVO): Boolean =
        selection.categories?.any { it.name.equals("Enhancement", ignoreCase = true) || it.name.equals("Enhancements", ignoreCase = true) } == true ||
            selection.costs?.any { (it.name.equals("Enhancements", ignoreCase = true) || it.name.equals("Enhancement", ignoreCase = true)) && (it.value.trim().toDoubleOrNull() ?: 0.0) > 0.0 } == true

    /**
     * "2.0" gives 2. Zero, negative, blank or unparsable numbers count as 1.
     */
    private fun SelectionVO.count(): Int =
        number.trim().toDoubleOrNull()?.toInt()?.coerceAtLeast(1) ?: 1

    private fun countPrefix(selection: SelectionVO): String = "${selection.count()}x "

    /** Full points of a unit subtree: its own cost plus the cost of every selection beneath it. */
    private fun unitPoints(selection: SelectionVO): Int =
        (pointsOf(selection.costs) ?: 0) + selection.selections.orEmpty().sumOf { unitPoints(it) }

    /**
     * Takes the first "pts" or "points" cost. "85.0" gives 85, and a missing or unparsable value
     * gives null.
     */
    private fun pointsOf(costs: Iterable<CostVO>?): Int? =
        costs?.firstOrNull { it.name.equals("pts", ignoreCase = true) || it.name.equals("points", ignoreCase = true) }
            ?.value?.trim()?.toDoubleOrNull()?.toInt()

    /** `2000` → `"2,000"`. */
    fun formatPoints(points: Int): String {
        val digits = points.toString()
        if (digits.length <= 3) return digits
        return buildString {
            // Commas go in every third digit counted from the right: 1234567 gives "1,234,567".
            digits.reversed().forEachIndexed { index, c ->
                if (index > 0 && index % 3 == 0) append(',')
                append(c)
            }
        }.reversed()
    }

    // ── Detachment configuration ───────────────────────────────────────────────────

    private val battleSizePoints = mapOf(
        "combat patrol" to 500,
        "incursion" to 1000,
        "strike force" to 2000,
        "onslaught" to 3000,
    )

    /**
     * The first force in the roster tree carrying a [label] configuration selection, or
     * [rootForce] when none does.
     */
    private fun exportHolder(allForces: List<ForceVO>, rootForce: ForceVO, label: String): ForceVO =
        allForces.firstOrNull { f -> f.selections?.any { it.name.equals(label, ignoreCase = true) } == true }
            ?: rootForce

    /**
     * Matches a trailing points group such as " (2,000 Points)", "(500 pts)" or "(2000 Point
     * limit)", in any case.
     */
    private val pointsSuffix = Regex("""\s*\(\s*\d[\d,]*\s*(?:points?|pts?)(?:\s+limit)?\s*\)\s*$""", RegexOption.IGNORE_CASE)

    /** A leading ordinal ("1. ", "2. ") on a configuration choice name. Stripped for display. */
    private val ordinalPrefix = Regex("""^\d+\.\s+""")

    /** A model name's loadout suffix, e.g. `" w/ Bolt Rifle"`. */
    private val loadoutSuffix = Regex("""\s+w/\s.*$""")

    /**
     * The points suffix is removed before the ordinal prefix: "1. Strike Force (2,000 Point
     * limit)" gives "Strike Force".
     */
    private fun String.stripPointsSuffix(): String =
        ordinalPrefix.replace(pointsSuffix.replace(this, ""), "").trim()

    /** The force's unit and model selections, excluding configuration entries
     *  (detachment / disposition / battle size). */
    private fun units(force: ForceVO): List<SelectionVO> =
        force.selections.orEmpty().filter { (it.type == "unit" || it.type == "model") && !primaryCategory(it).equals("Configuration", ignoreCase = true) }

    /** The selection's primary catalogue category, else its first one, e.g. "Character", "Battleline". */
    private fun primaryCategory(selection: SelectionVO): String? =
        selection.categories?.firstOrNull { it.primary == "true" }?.name
            ?: selection.categories?.firstOrNull()?.name

    /** The display label of an attachment role. */
    private fun roleLabel(role: LeaderAttachments.AttachmentRole): String = when (role) {
        // The when is exhaustive over the enum, so a new role needs a label here.
        LeaderAttachments.AttachmentRole.LEADER -> "Leader"
        LeaderAttachments.AttachmentRole.SUPPORT -> "Support"
    }
}
