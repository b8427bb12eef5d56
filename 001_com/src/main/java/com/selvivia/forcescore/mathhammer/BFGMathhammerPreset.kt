/*
 * Holds one ship's defensive profile and renders it as a one-line subtitle. fromShip copies the
 * stat fields from BFGShipStats, while the icon keeps its starship default.
 */
package com.selvivia.forcescore.mathhammer

import com.selvivia.forcesmodels.battlefleetgothic.BFGShipStats

/**
 * Battlefleet Gothic Mathhammer preset. Captures the defensive profile
 * (prow / flank armour, shields, turrets, hits) of one ship.
 */
data class BFGMathhammerPreset(
    val name: String,
    val isEscort: Boolean,
    val prowArmour: Int,
    val flankArmour: Int,
    val shields: Int,
    val turrets: Int,
    val hits: Int,
    val icon: MathhammerPresetIcon = MathhammerPresetIcon.STARSHIP
) {
    val subtitle: String
        get() = buildString {
            append("$hits Hits, ")
            // Armour collapses to one value when prow and flank match, e.g. 5 and 5 gives "5+
            // armour", while 6 and 4 gives "6+ prow / 4+ flanks".
            append(
                if (prowArmour == flankArmour) "$prowArmour+ armour"
                else "$prowArmour+ prow / $flankArmour+ flanks"
            )
            // The plural "s" is dropped only for exactly 1, so 0 reads "0 shields".
            append(", $shields shield${if (shields == 1) "" else "s"}, $turrets turret${if (turrets == 1) "" else "s"}")
        }

    companion object {
        fun fromShip(name: String, stats: BFGShipStats, isEscort: Boolean): BFGMathhammerPreset =
            BFGMathhammerPreset(
                name = name,
                isEscort = isEscort,
                prowArmour = stats.prowArmour,
                flankArmour = stats.flankArmour,
                shields = stats.shields,
                turrets = stats.turrets,
                hits = stats.hits
            )
    }
}
