package com.selvivia.forcesmodels.battlefleetgothic

import com.selvivia.forcesmodels.RosterSummaryDetail
import com.selvivia.forcesmodels.RuleInterface

private const val RULE_TEXT_LIMIT = 220

/**
 * A plain-text listing of a Battlefleet Gothic [force]'s squadrons and ships: one line per ship,
 * then, unless [detail] is [RosterSummaryDetail.Brief], its stat block, armaments, rules and upgrades.
 */
fun bfgRosterSummary(force: BFGForce, detail: RosterSummaryDetail): String {
    val sb = StringBuilder()

    sb.appendLine("=== ROSTER ===")
    // `catalogueName` is used as the faction label; a null or empty force list is tolerated.
    val forces = force.roster.forces
    val fleetType = forces?.firstOrNull()?.catalogueName?.takeIf { it.isNotBlank() }
    sb.append("Fleet: ")
        .append(listOfNotNull(fleetType, force.gameSystem.displayName).joinToString(" · "))
        .appendLine()

    // Show the force name only when it is a real title, skipping the default "unnamed".
    val listName = forces?.firstOrNull()?.name
    if (!listName.isNullOrBlank() && listName != "unnamed") {
        sb.appendLine("Fleet list: $listName")
    }
    sb.appendLine("Force total: ${force.primaryCost} points")

    // The linked map prints fleet rules in first-seen order.
    val fleetRules = linkedMapOf<String, String>()

    force.squadrons.forEach { squad ->
        sb.appendLine()
        sb.appendLine("${squad.effectiveName}:")
        // Entries that are not BFGUnit are skipped.
        squad.units.filterIsInstance<BFGUnit>().forEach { unit ->
            val role = unit.battlefieldRoles().firstOrNull()?.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: ""
            // A blank or "0" cost is omitted.
            val cost = unit.primaryCost.takeIf { it.isNotBlank() && it != "0" }?.let { " — cost: $it points" } ?: ""
            sb.appendLine("- ${unit.name}$cost$role")
            if (detail != RosterSummaryDetail.Brief) {
                val models = unit.models
                // A lone model standing for one ship prints its stats unlabelled. Otherwise each
                // line names the model and count, e.g. "Escort ×3: Hits 1 · Speed 25cm".
                if (models.size == 1 && models.single().count == "1") {
                    sb.appendLine("    ${statLine(models.single())}")
                } else {
                    models.forEach { model ->
                        sb.appendLine("    ${model.name} ×${model.count}: ${statLine(model)}")
                    }
                }

                val armaments = unit.allArmaments
                if (armaments.isNotEmpty()) {
                    // The owning ship is named only when armamentsSpanMultipleShips is true.
                    val multiShip = unit.armamentsSpanMultipleShips
                    val text = armaments.joinToString("; ") { a ->
                        val ship = a.ownerName?.takeIf { multiShip }?.let { " [$it]" } ?: ""
                        "${a.name}$ship (${a.fireArc}, ${a.rangeSpeed}, ${a.firepowerStrength})"
                    }
                    sb.appendLine("    armaments: $text")
                }

                // Unit rules plus rules carried in by its upgrades, de-duplicated by name.
                val rules = (unit.rules + unit.upgrades.flatMap { it.specialRules })
                    .filter { it.name.isNotBlank() }
                    .distinctBy { it.name }
                if (rules.isNotEmpty()) {
                    val text = rules.joinToString("; ") { r ->
                        val v = r.value.trim()
                        // Rule text is cut to 220 characters. A blank value prints just the name.
                        if (v.isBlank()) r.name else "${r.name} — ${v.take(RULE_TEXT_LIMIT)}"
                    }
                    sb.appendLine("    rules: $text")
                }

                val upgrades = unit.upgrades
                    .filter { it.models.isEmpty() && it.name.isNotBlank() }
                if (upgrades.isNotEmpty()) {
                    val text = upgrades.joinToString(", ") { it.name }
                    sb.appendLine("    upgrades: $text")
                }
            }
        }

        // A squadron can carry its own rules; collect them once per squadron (not per ship)
        // and print them at the end unless the summary is brief.
        squad.rules.forEach { r ->
            if (r.name.isNotBlank() && !r.isHidden) {
                // getOrPut keeps the first text seen for a rule name, so a later squadron
                // repeating the name never overwrites it.
                fleetRules.getOrPut(r.name) { r.value.trim() }
            }
        }
    }

    // Squadron rules are collected in every mode but printed only when the summary is not brief.
    if (fleetRules.isNotEmpty() && detail != RosterSummaryDetail.Brief) {
        sb.appendLine()
        val text = fleetRules.entries.joinToString("; ") { (name, v) ->
            if (v.isBlank()) name else "$name — ${v.take(RULE_TEXT_LIMIT)}"
        }
        sb.appendLine("Fleet rules: $text")
    }

    return sb.toString()
}

/**
 * One inline stat block for a ship model, omitting blank stats.
 */
private fun statLine(model: BFGModel): String {
    val stats = linkedMapOf(
        "Hits" to model.hits,
        "Speed" to model.speed,
        "Turns" to model.turns,
        "Shields" to model.shields,
        "Armour" to model.armour,
        "Turrets" to model.turrets,
    )
    // Blank stats are dropped, so Shields "" with Hits "6" yields "Hits 6 · …".
    return stats
        .filter { (_, value) -> value.isNotBlank() }
        .entries.joinToString(" · ") { (label, value) -> "$label $value" }
}
