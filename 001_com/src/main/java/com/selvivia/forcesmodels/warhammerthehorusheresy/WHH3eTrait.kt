/*
 * Wraps a profile as a trait and reads its Description characteristic. It classifies the trait as
 * allegiance or legion, and its equality and hashing use only the name.
 */
package com.selvivia.forcesmodels.warhammerthehorusheresy

import com.selvivia.bsparse.vo.ProfileVO

data class WHH3eTrait(
    val profile: ProfileVO,
) {
    val id: String get() = profile.id
    val name: String get() = profile.name
    val description: String
        get() {
            // Uses the first characteristic named exactly "Description". If there are no
            // characteristics or no such value, the result is an empty string.
            return profile.characteristics?.firstOrNull { it.name == "Description" }?.value().orEmpty()
        }

    // Loyalist/Traitor traits denote allegiance
    val isAllegiance: Boolean
        get() = name.equals("Loyalist", ignoreCase = true) ||
            name.equals("Traitor", ignoreCase = true)

    // Traits named after one of the legions
    val isLegion: Boolean
        get() = name in LEGION_TRAITS

    // Traits are compared by name only
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WHH3eTrait) return false
        // Two traits with different ids but the same name are equal. This lets sets and maps
        // collapse them into one entry.
        return name == other.name
    }

    override fun hashCode(): Int = name.hashCode()

    companion object {
        // isLegion compares exactly, with case counted, unlike isAllegiance, which ignores case.
        private val LEGION_TRAITS = setOf(
            "Dark Angels", "Emperor's Children", "Iron Warriors", "White Scars",
            "Space Wolves", "Imperial Fists", "Night Lords", "Blood Angels",
            "Iron Hands", "World Eaters", "Ultramarines", "Death Guard",
            "Thousand Sons", "Sons of Horus", "Word Bearers", "Salamanders",
            "Raven Guard", "Alpha Legion"
        )
    }
}
