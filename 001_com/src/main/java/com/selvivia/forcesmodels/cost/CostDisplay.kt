package com.selvivia.forcesmodels.cost

import com.selvivia.bsparse.vo.CostVO
import com.selvivia.forcesmodels.GameSystem

/**
 * Centralises cost-label parsing and formatting.
 *
 * Parser cost names are matched against the names declared on GameSystem
 * by normalised letter sequence, never by exact equality.
 */
object CostDisplay {

    enum class Kind { Primary, Secondary }

    /**
     * Only ASCII letters survive, so spaces, digits, punctuation and accented letters are all
     * dropped before any comparison.
     */
    private val nonLetters = Regex("[^A-Za-z]")

    /** Strips non-letters and lowercases so "ŌÜÖ Points" ŌåÆ "points". */
    fun normalize(name: String?): String =
        name?.replace(nonLetters, "")?.lowercase().orEmpty()

    // ------------------------------------------------------------------
    // Cost-name matching (parser names vs GameSystem-declared names)
    // ------------------------------------------------------------------

    fun matches(costName: String?, gameSystem: GameSystem?, kind: Kind): Boolean {
        val expectedKey = expectedKey(gameSystem, kind) ?: return false
        return matchesKey(costName, expectedKey)
    }

    private fun matchesKey(costName: String?, expectedKey: String): Boolean {
        val n = normalize(costName)
        // A name with no ASCII letters never matches any slot.
        if (n.isEmpty()) return false
        if (n == expectedKey) return true
        // Tolerate the "pts"/"points" aliases
        if (expectedKey == "pts" && n == "points") return true
        // The alias works in both directions, so either spelling on either side matches.
        if (expectedKey == "points" && n == "pts") return true
        // Accept the "Destiny Point Limit" variant of Destiny Points
        if (expectedKey == "destinypoints" && n == "destinypointlimit") return true
        return false
    }

    /** The normalised key we expect from the parser for this slot, or null if unused. */
    fun expectedKey(gameSystem: GameSystem?, kind: Kind): String? = when (kind) {
        // Primary always has a key: a null system or a name with no letters falls back to "pts".
        // Secondary gives null unless hasSecondaryCost() is true and the name has letters.
        Kind.Primary -> normalize(gameSystem?.primaryCostName()).ifEmpty { "pts" }
        Kind.Secondary -> normalize(
            gameSystem?.secondaryCostName()?.takeIf { gameSystem?.hasSecondaryCost() == true }
        ).takeIf { it.isNotEmpty() }
    }

    // ------------------------------------------------------------------
    // Short labels derived from a parser-provided cost name
    // ------------------------------------------------------------------

    /**
     * Produces a short label for a raw parser cost name. Strings that are
     * just "Points" or "pts" get no label (null); Detachment and Destiny
     * Points become "dp"; other labels become a 3-letter lowercase
     * abbreviation.
     */
    fun shortLabel(costName: String?): String? {
        if (costName == null) return null
        // Spaces are removed before the comparisons below, so "Detachment Points" matches
        // "DetachmentPoints".
        val cleaned = costName.trim().replace(nonLetters, "")
        if (cleaned.isEmpty()) return null
        // "Points" and "pts" get no label
        if (cleaned.equals("Points", ignoreCase = true)
            || cleaned.equals("pts", ignoreCase = true)
        ) return null
        // "Detachment Points" ŌåÆ "dp"
        if (cleaned.equals("DetachmentPoints", ignoreCase = true)) return "dp"
        // "Destiny Points" ŌåÆ "dp"
        if (cleaned.equals("DestinyPoints", ignoreCase = true)) return "dp"
        // Fallback: first three letters, lowercased ŌĆö "Reward GP" ŌåÆ "rew"
        return cleaned.take(3).lowercase()
    }

    /**
     * Convenience: derive the short label for a specific slot on a system.
     * Uses whatever name the system declares; returns null for plain Points/PTS.
     */
    fun shortLabel(gameSystem: GameSystem?, kind: Kind): String? = when (kind) {
        // Unlike expectedKey, this ignores hasSecondaryCost(), so a declared secondary name still
        // gets a label.
        Kind.Primary -> shortLabel(gameSystem?.primaryCostName())
        Kind.Secondary -> shortLabel(gameSystem?.secondaryCostName())
    }

    // ------------------------------------------------------------------
    // Extraction & formatting
    // ------------------------------------------------------------------

    fun findCostValue(costs: List<CostVO>?, gameSystem: GameSystem?, kind: Kind): Int? {
        if (costs.isNullOrEmpty()) return null
        val key = expectedKey(gameSystem, kind) ?: return null
        // Only the first matching row is used. Its value is truncated toward zero ("12.7" gives
        // 12). If that value is null or not numeric the result is null, even when a later row
        // matches.
        return costs.firstOrNull { matchesCost(it.name, key, kind) }
            ?.value?.toDoubleOrNull()?.toInt()
    }

    /**
     * Sums every cost row whose name matches the expected key for the slot.
     * Unlike [findCostValue], which picks the first matching row, this
     * aggregates all matching rows.
     */
    fun sumCostValue(costs: List<CostVO>?, gameSystem: GameSystem?, kind: Kind): Int {
        if (costs.isNullOrEmpty()) return 0
        val key = expectedKey(gameSystem, kind) ?: return 0
        // Matching rows with null or non-numeric values add 0 instead of failing.
        return costs.sumOf { cost ->
            if (matchesCost(cost.name, key, kind)) cost.value?.toDoubleOrNull()?.toInt() ?: 0 else 0
        }
    }

    private fun matchesCost(costName: String?, expectedKey: String, kind: Kind): Boolean {
        if (matchesKey(costName, expectedKey)) return true
        // Primary slot on a system whose declared name isn't "pts": also
        // accept "pts"/"Points"
        if (kind != Kind.Primary) return false
        // When the key is already "pts" or "points", matchesKey covered both aliases, so there is
        // nothing more to try.
        return if (expectedKey == "pts" || expectedKey == "points") {
            false
        } else {
            // With a primary key such as "detachmentpoints", a row named "pts" or "Points" still
            // counts as primary. Secondary never gets this fallback.
            matchesKey(costName, "pts") || matchesKey(costName, "points")
        }
    }

    /** Formats a number with the system's short label for the given slot. */
    fun formatCost(value: Int, gameSystem: GameSystem?, kind: Kind): String {
        // With no system, primary gives "5 pts" and secondary gives a bare "5".
        if (gameSystem == null) return if (kind == Kind.Primary) "$value pts" else value.toString()
        val name = when (kind) {
            Kind.Primary -> gameSystem.primaryCostName()
            Kind.Secondary -> gameSystem.secondaryCostName()
        }
        // A plain Points/pts name, or no name at all, yields a bare number such as "100".
        val suffix = shortLabel(name) ?: return value.toString()
        return "$value $suffix"
    }

    /** Always appends *some* unit, falling back to "pts". */
    fun formatCostWithUnit(value: Int, gameSystem: GameSystem?, kind: Kind): String {
        val name = when (kind) {
            Kind.Primary -> gameSystem?.primaryCostName()
            Kind.Secondary -> gameSystem?.secondaryCostName()
        }
        // Every case with no label, including a null system, ends in "pts", so 100 gives "100
        // pts".
        val suffix = shortLabel(name) ?: "pts"
        return "$value $suffix"
    }
}
