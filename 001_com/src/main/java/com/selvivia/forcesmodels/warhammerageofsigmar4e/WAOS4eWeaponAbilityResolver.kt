package com.selvivia.forcesmodels.warhammerageofsigmar4e

/**
 * Resolves weapon ability names to their official Age of Sigmar 4th Edition descriptions.
 *
 * Priority order:
 *  1. Trait dictionary — checked first (case-insensitive, then partial matching).
 *  2. Hard-coded official text — fallback when the dictionary
 *     is empty or the ability is not listed.
 *  3. null — no description available.
 */
object WAOS4eWeaponAbilityResolver {

    // ── Official AoS 4e Weapon Ability Descriptions ───────────────────────────────────
    //
    // Weapon abilities with their official rules text.
    // Non-blank dictionary entries always take precedence — these are used only as fallback.

    private const val ANTI =
        "Add 1 to this weapon's Rend characteristic if the target has the keyword after " +
        "'Anti-' or fulfils the condition after 'Anti-'. Multiples of this ability are " +
        "cumulative. For example, if a weapon has both Anti-charge (+1 Rend) and Anti-HERO " +
        "(+1 Rend), then add 2 to the Rend characteristic of the weapon for attacks that " +
        "target a HERO that charged in the same turn."

    private const val CRIT_2_HITS =
        "If an attack made with this weapon scores a critical hit, that attack scores 2 hits " +
        "on the target unit instead of 1. Make a wound roll for each hit."

    private const val CRIT_AUTO_WOUND =
        "If an attack made with this weapon scores a critical hit, that attack automatically " +
        "wounds the target. Make a save roll as normal."

    private const val CRIT_MORTAL =
        "If an attack made with this weapon scores a critical hit, that attack inflicts mortal " +
        "damage on the target unit equal to the Damage characteristic of that weapon and the " +
        "attack sequence ends."

    private const val COMPANION =
        "Unless otherwise specified, this weapon is not affected by friendly abilities that affect " +
        "weapon characteristics or the attack sequence, except for those that apply negative " +
        "modifiers to it (e.g. 'Covering Fire')."

    private const val SHOOT_IN_COMBAT =
        "This weapon can be used to make shooting attacks even if the attacking unit is in " +
        "combat."

    private const val CHARGE_PLUS_1_DAMAGE =
        "Add 1 to this weapon's Damage characteristic if the attacking unit charged this turn."

    /**
     * Returns the official description for [keyword], or null if unknown.
     *
     * The [traitDictionary] is consulted first so that any non-blank
     * descriptions it provides override the hard-coded fallback.
     */
    fun resolve(keyword: String, traitDictionary: Map<String, String> = emptyMap()): String? {
        // 1. Check the dictionary first (case-insensitive key match)
        val dictMatch = traitDictionary.entries
            .firstOrNull { (key, _) -> key.lowercase() == keyword.lowercase() }
        // A blank exact entry does not stop the search; it falls through to the partial match
        // below, then to the hard-coded text.
        if (dictMatch != null && dictMatch.value.isNotBlank()) return dictMatch.value

        // Then try partial / contains matching in the dictionary
        val kwLower = keyword.lowercase()
        // Matches in both directions and returns the first hit in map iteration order, so a key
        // "Crit" also answers "Crit (Mortal)" ahead of any better key listed later.
        val dictContainsMatch = traitDictionary.entries
            .firstOrNull { (key, _) -> key.lowercase().contains(kwLower) || kwLower.contains(key.lowercase()) }
        if (dictContainsMatch != null && dictContainsMatch.value.isNotBlank()) return dictContainsMatch.value

        // 2. Fall back to hard-coded official descriptions
        return hardcodedValue(keyword.lowercase().trim())
    }

    /**
     * Returns the hard-coded official description for a lower-cased, trimmed keyword.
     * Substring matches handle parameterised abilities like Anti-Infantry, Crit(Mortal), etc.
     */
    private fun hardcodedValue(keyword: String): String? = when {
        // Checked before "crit", so a keyword holding both substrings resolves to ANTI.
        keyword.contains("anti-")           -> ANTI
        // Any keyword containing "crit" ends here; an unknown crit variant gives null rather than
        // reaching the exact matches below.
        keyword.contains("crit")            -> when {
            keyword.contains("2 hits")      -> CRIT_2_HITS
            // Needs the hyphen: "crit (autowound)" gives null.
            keyword.contains("auto-wound")  -> CRIT_AUTO_WOUND
            keyword.contains("mortal")      -> CRIT_MORTAL
            else                            -> null
        }
        keyword == "shoot in combat"        -> SHOOT_IN_COMBAT
        keyword == "companion"              -> COMPANION
        // Exact match including the space before the parenthesis; "charge(+1 damage)" gives null.
        keyword == "charge (+1 damage)"     -> CHARGE_PLUS_1_DAMAGE
        else                                -> null
    }
}
