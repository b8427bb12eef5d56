/*
 * Converts a parsed roster into a summary of its game system, factions, unit names, weapon names,
 * total points and points per battlefield role. extract runs one independent pass per field over
 * the roster's force tree, and each pass recurses into nested forces through force.forces. Units
 * are the top-level selections of a force whose type is "unit" or "model"; points and weapons also
 * reach into those units' nested selections. Missing lists are treated as empty, so a roster with
 * no forces yields empty lists, an empty role map and zero or the roster's own total.
 */
package com.selvivia.forcescore.stats

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO

/**
 * Shared extraction utility that converts a parsed [RosterVO] into a
 * [RosterSummary].
 */
object RosterSummaryExtractor {

    fun extract(roster: RosterVO): RosterSummary {
        // A blank name becomes "Unknown", and that same value is what the role classifier
        // receives.
        val gameSystem = roster.gameSystemName.ifBlank { "Unknown" }
        val factions = extractFactions(roster)
        val unitNames = extractUnitNames(roster)
        val weaponNames = extractWeaponNames(roster)
        val totalPoints = extractTotalPoints(roster)
        val rolePoints = extractRolePoints(roster, gameSystem)
        return RosterSummary(
            gameSystemName = gameSystem,
            factions = factions,
            unitNames = unitNames,
            weaponNames = weaponNames,
            totalPoints = totalPoints,
            rolePoints = rolePoints
        )
    }

    // -----------------------------------------------------------------------
    // Point totals for the role split
    // -----------------------------------------------------------------------

    private fun extractRolePoints(
        roster: RosterVO,
        gameSystemName: String
    ): Map<String, Long> {
        // A LinkedHashMap keeps roles in the order they are first met while walking forces and
        // selections.
        val byRole = linkedMapOf<String, Long>()
        roster.forces?.forEach { collectRolePoints(it, gameSystemName, byRole) }
        return byRole
    }

    private fun collectRolePoints(
        force: ForceVO,
        gameSystemName: String,
        byRole: LinkedHashMap<String, Long>
    ) {
        force.selections?.forEach { selection ->
            if (selection.isUnitSelection()) {
                // Points include every nested child, e.g. a unit costing 100 with an upgrade
                // costing 20 adds 120 to its role.
                val points = pointsFor(selection)
                // Selections worth zero points add nothing, so a role appears in the map only if
                // some unit in it costs points.
                if (points > 0) {
                    val role = BattlefieldRoleClassifier.classify(
                        gameSystemName = gameSystemName,
                        primaryCategory = selection.primaryCategoryName()
                    )
                    // Adds to an existing role total, starting from 0 when the role is new.
                    byRole[role] = (byRole[role] ?: 0L) + points
                }
            }
        }
        force.forces?.forEach { collectRolePoints(it, gameSystemName, byRole) }
    }

    /** The selection's primary category name, falling back to its first category. */
    private fun SelectionVO.primaryCategoryName(): String? {
        // Null categories give null; an empty list also gives null via firstOrNull.
        val cats = categories ?: return null
        // The primary flag is matched as text, case-insensitively, so "TRUE" and "true" both
        // count.
        return (cats.firstOrNull { it.primary?.lowercase() == "true" } ?: cats.firstOrNull())
        ?.name
    }

    private fun pointsFor(selection: SelectionVO): Long {
        // Takes the first cost named "pts" (trimmed, any case) or with typeId "points"; its value
        // is parsed as a double and truncated, so "12.7" gives 12 and non-numeric text gives 0.
        val own = selection.costs?.firstOrNull { cost ->
            cost.name.trim().lowercase() == "pts" || cost.typeId == "points"
        }?.value?.toDoubleOrNull()?.toLong() ?: 0L
        // Recurses into all child selections whatever their type, so nested upgrades and models
        // are summed into the parent.
        return own + (selection.selections?.sumOf { pointsFor(it) } ?: 0L)
    }

    // -----------------------------------------------------------------------
    // Factions
    // -----------------------------------------------------------------------

    private fun extractFactions(roster: RosterVO): List<String> {
        // mutableSetOf is insertion-ordered, so duplicates across forces collapse while the
        // first-seen order is kept.
        val factions = mutableSetOf<String>()
        roster.forces?.forEach { collectFactions(it, factions) }
        return factions.toList()
    }

    private fun collectFactions(force: ForceVO, factions: MutableSet<String>) {
        val name = force.catalogueName.trim()
        if (name.isNotEmpty()) {
            factions.add(name)
        }
        force.forces?.forEach { collectFactions(it, factions) }
    }

    // -----------------------------------------------------------------------
    // Unit names — top-level selections only (not nested under other units)
    // -----------------------------------------------------------------------

    private fun extractUnitNames(roster: RosterVO): List<String> {
        // Duplicates are collected here and removed by distinct, which keeps each name's first
        // occurrence.
        val names = mutableListOf<String>()
        roster.forces?.forEach { collectUnitNames(it, names) }
        return names.distinct()
    }

    private fun collectUnitNames(force: ForceVO, names: MutableList<String>) {
        force.selections?.forEach { selection ->
            if (selection.isUnitSelection()) {
                val name = selection.name.trim()
                if (name.isNotEmpty()) {
                    names.add(name)
                }
            }
        }
        force.forces?.forEach { collectUnitNames(it, names) }
    }

    // -----------------------------------------------------------------------
    // Weapon names — collected from weapon profiles inside unit selections
    // -----------------------------------------------------------------------

    private fun extractWeaponNames(roster: RosterVO): List<String> {
        val weapons = mutableListOf<String>()
        roster.forces?.forEach { collectWeaponNames(it, weapons) }
        return weapons.distinct()
    }

    private fun collectWeaponNames(force: ForceVO, weapons: MutableList<String>) {
        force.selections?.forEach { selection ->
            if (selection.isUnitSelection()) {
                collectWeaponProfileNames(selection, weapons)
            }
        }
        force.forces?.forEach { collectWeaponNames(it, weapons) }
    }

    private fun collectWeaponProfileNames(selection: SelectionVO, weapons: MutableList<String>) {
        selection.profiles?.forEach { profile ->
            if (profile.typeName.contains("weapon", ignoreCase = true)) {
                val name = profile.name.trim()
                if (name.isNotEmpty()) {
                    weapons.add(name)
                }
            }
        }
        // Descends through every child selection, so weapons on wargear or models inside a unit
        // are included.
        selection.selections?.forEach { child ->
            collectWeaponProfileNames(child, weapons)
        }
    }

    // -----------------------------------------------------------------------
    // Total points
    // -----------------------------------------------------------------------

    private fun extractTotalPoints(roster: RosterVO): Int {
        // Uses the roster-level cost only, not a sum of selections; "1995.0" gives 1995 and a
        // missing or unparseable value gives 0.
        return roster.costs?.firstOrNull { cost ->
            cost.typeId == "points" || cost.name.trim().lowercase() == "pts"
        }?.value?.toDoubleOrNull()?.toInt() ?: 0
    }

    /** True for selections whose type is "unit" or "model". */
    private fun SelectionVO.isUnitSelection(): Boolean {
        // Lowercasing makes the match case-insensitive, e.g. "Unit" counts.
        return when (type.lowercase()) {
            "model", "unit" -> true
            else -> false
        }
    }
}
