/*
 * Wraps a parsed profile as a wargear entry, reading its Summary and Description characteristics
 * anew on each access; two entries count as equal when their names match.
 */
package com.selvivia.forcesmodels.warhammerthehorusheresy

import com.selvivia.bsparse.vo.ProfileVO

/**
 * Represents wargear options from
 * a unit's configuration
 */
data class WHH3eWargear(
    val profile: ProfileVO
) {
    val name: String
        get() = profile.name

    val summary: String?
        get() = profile.characteristics?.firstOrNull { it.name == "Summary" }?.value()

    val description: String?
        get() = profile.characteristics?.firstOrNull { it.name == "Description" }?.value()

    /**
     * Equality and hashing use only the name, so distinct profiles sharing a name merge in sets
     * and maps.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        return if (other !is WHH3eWargear) {
            false
        } else {
            name == other.name
        }
    }

    override fun hashCode(): Int {
        return name.hashCode()
    }
}
