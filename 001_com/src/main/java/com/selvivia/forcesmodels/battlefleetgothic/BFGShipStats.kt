package com.selvivia.forcesmodels.battlefleetgothic

// Typed numeric stats parsed from BFGModel's raw profile-characteristic strings.
// `fromModel` returns null rather than guessing when a value is malformed.
data class BFGShipStats(
    val prowArmour: Int,
    val flankArmour: Int,
    val shields: Int,
    val turrets: Int,
    val hits: Int
) {
    // The weaker of the two armour facings.
    val lowestArmour: Int
        get() = minOf(prowArmour, flankArmour)

    companion object {

        // Only one digit before the plus is captured, so each value reads as 0 to 9.
        private val armourValue = Regex("""(\d)\s*\+""")

        // "4+" → both facings 4; "4+/3+" → [prow, flank]. Null when no value can be parsed.
        fun parseArmour(armour: String): Pair<Int, Int>? {
            // Text between matches is ignored and values past the second are dropped: "5+/4+/3+"
            // gives prow 5, flank 4.
            val values = armourValue.findAll(armour).map { it.groupValues[1].toInt() }.toList()
            return when (values.size) {
                0 -> null
                1 -> values[0] to values[0]
                else -> values[0] to values[1]
            }
        }

        // "2" → 2; malformed ("two", "2d3") → null.
        fun parseCount(value: String): Int? = value.trim().toIntOrNull()

        // Null when the armour or any one count fails to parse, so partial stats are never built.
        fun fromModel(model: BFGModel): BFGShipStats? =
            parseArmour(model.armour)?.let { (prow, flank) ->
                val shieldCount = parseCount(model.shields)
                val turretCount = parseCount(model.turrets)
                val hullPoints = parseCount(model.hits)
                if (shieldCount == null || turretCount == null || hullPoints == null) {
                    null
                } else {
                    BFGShipStats(prow, flank, shieldCount, turretCount, hullPoints)
                }
            }
    }
}
