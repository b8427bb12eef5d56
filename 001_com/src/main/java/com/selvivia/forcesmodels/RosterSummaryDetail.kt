package com.selvivia.forcesmodels

import com.selvivia.bsparse.vo.SelectionVO

/**
 * Reordering the constants changes their ordinal values and compareTo results.
 */
enum class RosterSummaryDetail {
    Default,
    Medium,
    Brief,
}

/**
 * Plain-text summaries of a parsed roster. [briefRosterSummary] is the
 * overview (no per-unit keywords/weapons); the medium variant adds keywords,
 * abilities, weapons and stat lines. Both work only on the [ForceInterface] tree.
 */
fun briefRosterSummary(force: ForceInterface): String = buildString {
    // High-level overview only: keywords and weapons are left to the medium variant.
    appendLine("=== ROSTER ===")
    // Faction is the first force's catalogue name; null forces, an empty list or a blank name all
    // leave it out.
    val faction = force.roster.forces?.firstOrNull()?.catalogueName?.takeIf(String::isNotBlank)
    // Joins whichever parts exist, e.g. a faction plus a system name gives "faction · system";
    // with neither, the string is empty and the Army line is skipped.
    val armyLine = listOfNotNull(faction, force.gameSystem.displayName).joinToString(" · ")
    if (armyLine.isNotEmpty()) appendLine("Army: $armyLine")
    appendLine("Force total: ${force.primaryCost} points")

    force.subdivisions.forEachSubdivisionRecursive { sub ->
        appendLine()
        appendLine("${sub.effectiveName}:")
        sub.units.forEach { unit ->
            val n = unit.count?.toIntOrNull() ?: 1
            val nPrefix = if (n > 1) "$n× " else ""
            // Only the first non-blank battlefield role is shown, even when the unit has several.
            val role = unit.battlefieldRoles().firstOrNull()?.takeIf { it.isNotBlank() }
            val roleSuffix = role?.let { " ($it)" } ?: ""
            // The unit's primary cost, when set.
            val pts = unit.primaryCost?.takeIf { it.isNotBlank() }?.let { " — cost: $it points" } ?: ""
            appendLine("- $nPrefix${unit.name}$pts$roleSuffix")
        }
    }
}

fun mediumRosterSummary(force: ForceInterface): String = buildString {
    appendLine("=== ROSTER ===")
    val faction = force.roster.forces?.firstOrNull()?.catalogueName?.takeIf(String::isNotBlank)
    val armyLine = listOfNotNull(faction, force.gameSystem.displayName).joinToString(" · ")
    if (armyLine.isNotEmpty()) appendLine("Army: $armyLine")
    // Detachment is the first force entry's name; subfaction is the first one
    // found on the subdivisions.
    force.roster.forces?.firstOrNull()?.name
        ?.takeIf { it.isNotBlank() && it != "unnamed" }
        ?.let { appendLine("Detachment: $it") }
    // Searches only the top-level subdivisions, not nested ones, and takes the first non-blank
    // name.
    force.subdivisions.firstNotNullOfOrNull { it.subfactionDisplayName()?.takeIf(String::isNotBlank) }
        ?.let { appendLine("Subfaction: $it") }
    appendLine("Force total: ${force.primaryCost} points")

    force.subdivisions.forEachSubdivisionRecursive { sub ->
        appendLine()
        appendLine("${sub.effectiveName}:")
        sub.units.forEach { unit ->
            val n = unit.count?.toIntOrNull() ?: 1
            val nPrefix = if (n > 1) "$n× " else ""
            val role = unit.battlefieldRoles().firstOrNull()?.takeIf { it.isNotBlank() }
            val roleSuffix = role?.let { " ($it)" } ?: ""
            // The unit's primary cost, when set.
            val pts = unit.primaryCost?.takeIf { it.isNotBlank() }?.let { " — cost: $it points" } ?: ""
            // The unit's keywords: an order-preserved, deduped list of at most
            // five entries, skipping " Weapon" categories and "Faction: …" tags.
            val keywords = unit.keywords.asSequence()
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .filterNot { it.endsWith(" Weapon", ignoreCase = true) }
                .filterNot { it.startsWith("Faction:", ignoreCase = true) }
                // Drop any entry that just restates the unit's own name.
                .filterNot { it.equals(unit.name, ignoreCase = true) }
                .distinct()
                .take(5)
                .joinToString(", ")
            val kws = if (keywords.isNotEmpty()) " [$keywords]" else ""
            // Model count when the unit carries several (skip the default 1).
            val modelsSuffix = unit.aiModelCount()?.takeIf { it > 1 }?.let { " ($it models)" } ?: ""
            appendLine("- $nPrefix${unit.name}$modelsSuffix$pts$roleSuffix$kws")
            val statLine = unit.aiStatLine()
            val attachment = unit.aiAttachment()
            // With both present they share one indented line, joined by " · ".
            when {
                statLine != null && attachment != null ->
                    appendLine("    $statLine · $attachment")
                statLine != null -> appendLine("    $statLine")
                attachment != null -> appendLine("    $attachment")
            }
            val abilities = unit.allAbilities.asSequence()
                .map { it.name.trim() }
                .filter { it.isNotEmpty() }
                .distinct()
                .toList()
            if (abilities.isNotEmpty()) {
                appendLine("    abilities: ${abilities.joinToString(", ")}")
            }
            // Core abilities plus the transport capacity, when present.
            val core = buildList {
                addAll(unit.aiCoreAbilities())
                unit.aiTransportCapacity()?.let { add("Transport capacity $it") }
            }
            if (core.isNotEmpty()) appendLine("    core: ${core.joinToString(", ")}")
            val weapons = unit.selection.collectWeaponSummaries()
            if (weapons.isNotEmpty()) {
                // Shows at most four weapons, e.g. six weapons print four and then " +2 more".
                val top = weapons.take(4)
                val extra = weapons.size - top.size
                val rendered = top.joinToString(", ") { w ->
                    if (w.stats.isNotEmpty()) "${w.name} (${w.stats})" else w.name
                }
                appendLine("    weapons: $rendered" + if (extra > 0) " +$extra more" else "")
            }
        }
    }
}

/**
 * Pre-order walk: a subdivision's header and units print before its nested subdivisions.
 */
private fun List<SubdivisionInterface>.forEachSubdivisionRecursive(
    block: (SubdivisionInterface) -> Unit
) {
    forEach { sub ->
        block(sub)
        sub.subdivisions.forEachSubdivisionRecursive(block)
    }
}

/** A weapon profile summarised for display: its name plus its non-blank characteristics. */
private fun SelectionVO.collectWeaponSummaries(): List<WeaponSummary> {
    /**
     * Insertion order is kept, so weapons appear in first-seen walk order.
     */
    val seen = LinkedHashSet<String>() // dedupe by name+stats
    val out = mutableListOf<WeaponSummary>()
    fun walk(sel: SelectionVO) {
        sel.profiles?.forEach { p ->
            if (p.typeName.contains("weapon", ignoreCase = true)) {
                val name = p.name.trim()
                if (name.isNotEmpty()) {
                    val stats = p.characteristics?.filter { it.value().isNotBlank() }
                        ?.joinToString(", ") { "${it.name}: ${it.value()}" } ?: ""
                    // Key includes the name too, not just the stats: two different
                    // weapons can share an identical statline.
                    if (seen.add("$name|$stats")) out.add(WeaponSummary(name, stats))
                }
            }
        }
        // A selection's own profiles are collected before those of its children.
        sel.selections?.forEach { walk(it) }
    }
    /**
     * The root selection's own profiles are included, not just its children's.
     */
    walk(this)
    return out
}
