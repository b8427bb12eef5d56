/*
 * Maps a weapon trait name to its fixed rules text, or returns null when nothing matches. resolve
 * normalises the input once (trim, lower-case, and collapse every " (" to "(") and then tests the
 * result against prefixes and exact strings in order, returning the first hit. The object holds
 * only constant strings, so calls share no changing state and need no particular order.
 */
package com.selvivia.forcesmodels.warhammerageofsigmar4e

/**
 * Resolves Warhammer Age of Sigmar 4th Edition weapon traits to their
 * official descriptions.
 *
 * Returns null for unknown traits.
 */
object WAOS4eWeaponTraitResolver {

    private const val ANTI =
        "Add 1 to this weapon's Rend characteristic if the target has the keyword " +
                "after 'Anti-' or fulfils the condition after 'Anti-'. Multiples of this " +
                "ability are cumulative. For example, if a weapon has both Anti-charge " +
                "(+1 Rend) and Anti-HERO (+1 Rend), then add 2 to the Rend characteristic " +
                "of the weapon for attacks that target a HERO that charged in the same " +
                "turn."

    private const val COMPANION =
        "Unless otherwise specified, this weapon is not affected by friendly " +
                "abilities that affect weapon characteristics or the attack sequence, " +
                "except for those that apply negative modifiers to it (e.g. 'Covering " +
                "Fire')."

    private const val CRIT_2_HITS =
        "If an attack made with this weapon scores a critical hit, that attack " +
                "scores 2 hits on the target unit instead of 1. Make a wound roll for " +
                "each hit."

    private const val CRIT_AUTO_WOUND =
        "If an attack made with this weapon scores a critical hit, that attack " +
                "automatically wounds the target. Make a save roll as normal."

    private const val CRIT_MORTAL =
        "If an attack made with this weapon scores a critical hit, that attack " +
                "inflicts mortal damage on the target unit equal to the Damage " +
                "characteristic of that weapon and the attack sequence ends."

    private const val SHOOT_IN_COMBAT =
        "This weapon can be used to make shooting attacks even if the attacking " +
                "unit is in combat."

    private const val CHARGE_DAMAGE =
        "Add 1 to this weapon's Damage characteristic if the attacking unit " +
                "charged this turn."

    /**
     * Returns the official AoS 4e description for [keyword], or null if unknown.
     */
    fun resolve(keyword: String): String? {
        // Example: "  Crit (Auto-Wound) " becomes "crit(auto-wound)", so the exact-match branches
        // below need only the no-space form.
        val key = keyword.trim()
            .lowercase()
            .replace(" (", "(")  // normalise "Crit (Mortal)" → "crit(mortal)"

        return when {
            // Any suffix is accepted, so "Anti-Infantry" and "anti hero" both yield the same
            // generic text.
            key.startsWith("anti-") || key.startsWith("anti ") -> ANTI
            key == "crit(2 hits)" -> CRIT_2_HITS
            // Both the hyphenated and the joined spelling map to the same text.
            key == "crit(auto-wound)" ||
            key == "crit(autowound)" -> CRIT_AUTO_WOUND
            key == "crit(mortal)" -> CRIT_MORTAL
            // Only the prefix is checked: "Charge (+1 Damage)" normalises to "charge(+1 damage)"
            // and matches, as would any other amount after the plus.
            key.startsWith("charge(+") -> CHARGE_DAMAGE
            key == "companion" -> COMPANION
            key == "shoot in combat" -> SHOOT_IN_COMBAT
            else -> null
        }
    }
}
