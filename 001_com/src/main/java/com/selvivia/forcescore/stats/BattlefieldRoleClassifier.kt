/*
 * Maps a roster's primary category text to a battlefield role label, picking a rule set from the
 * game system name. classify trims the category and returns OTHER when it is null or blank, then
 * dispatches on substrings of the lowercased system name to one of three private matchers. Each
 * matcher tests its branches in order and returns the category unchanged when none match, as does
 * an unrecognised game system.
 */
package com.selvivia.forcescore.stats

object BattlefieldRoleClassifier {
    const val OTHER = "Other"

    fun classify(gameSystemName: String, primaryCategory: String?): String {
        // A null, empty or whitespace-only category returns OTHER before the game system name is
        // examined.
        val cat = primaryCategory?.trim()?.takeIf { it.isNotEmpty() } ?: return OTHER
        val gs = gameSystemName.lowercase()
        return when {
            // Order matters: a name containing both "40k" and "horus heresy" takes the 40k rules.
            // Example: "Warhammer 40,000 10th Edition" lowercases and matches "40,000".
            gs.contains("40,000") || gs.contains("40k") -> classify40k(cat)
            gs.contains("horus heresy") -> classifyHH(cat)
            gs.contains("age of sigmar") -> classifyAoS(cat)
            else -> cat
        }
    }

    private fun classify40k(cat: String): String = when {
        cat.equals("Battleline", ignoreCase = true) -> "Battleline"
        cat.startsWith("Character", ignoreCase = true) || cat.contains("Epic Hero", ignoreCase = true) -> "Characters"
        cat.equals("Vehicles", ignoreCase = true) || cat.startsWith("Vehicle", ignoreCase = true) -> "Vehicles"
        cat.contains("Transport", ignoreCase = true) -> "Transports"
        cat.contains("Heavy Support", ignoreCase = true) -> "Heavy Support"
        cat.contains("Fortification", ignoreCase = true) -> "Fortifications"
        cat.contains("Lords of War", ignoreCase = true) || cat.contains("Titanic", ignoreCase = true) -> "Lords of War"
        cat.equals("Infantry", ignoreCase = true) -> "Infantry"
        cat.equals("Monsters", ignoreCase = true) || cat.startsWith("Monster", ignoreCase = true) -> "Monsters"
        cat.equals("Allied Units", ignoreCase = true) -> "Allied"
        else -> cat
    }

    private fun classifyHH(cat: String): String = when {
        cat.equals("HQ", ignoreCase = true) || cat.contains("Command", ignoreCase = true) -> "HQ"
        cat.equals("Troops", ignoreCase = true) -> "Troops"
        cat.equals("Elites", ignoreCase = true) -> "Elites"
        cat.equals("Fast Attack", ignoreCase = true) -> "Fast Attack"
        cat.equals("Heavy Support", ignoreCase = true) -> "Heavy Support"
        cat.equals("Lords of War", ignoreCase = true) -> "Lords of War"
        cat.contains("Fortification", ignoreCase = true) -> "Fortifications"
        else -> cat
    }

    private fun classifyAoS(cat: String): String = when {
        // Matching is by substring and first match wins, so a category such as "Monster Hero"
        // becomes Heroes rather than Monsters.
        cat.contains("Hero", ignoreCase = true) -> "Heroes"
        cat.contains("Monster", ignoreCase = true) -> "Monsters"
        cat.contains("War Machine", ignoreCase = true) -> "War Machines"
        cat.contains("Cavalry", ignoreCase = true) -> "Cavalry"
        cat.contains("Infantry", ignoreCase = true) -> "Infantry"
        cat.contains("Manifestation", ignoreCase = true) -> "Manifestations"
        cat.contains("Faction Terrain", ignoreCase = true) -> "Faction Terrain"
        else -> cat
    }
}
