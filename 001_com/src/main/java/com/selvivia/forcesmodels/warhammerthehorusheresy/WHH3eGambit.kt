/*
 * Wraps a parsed gambit profile and reads its name, summary and description on demand. Two gambits
 * count as equal when their names match, so a set of gambits drops duplicates by name.
 */
package com.selvivia.forcesmodels.warhammerthehorusheresy

import com.selvivia.bsparse.vo.ProfileVO

data class WHH3eGambit(
    val profile: ProfileVO
) {
    val name: String
        get() = profile.name
    
    /**
     * Null when the profile has no characteristics or none named exactly Summary.
     */
    val summary: String?
        get() = profile.characteristics?.find { it.name == "Summary" }?.value()
    
    val description: String?
        get() = profile.characteristics?.find { it.name == "Description" }?.value()

    // Gambits are compared by name only
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WHH3eGambit) return false
        return name == other.name
    }

    override fun hashCode(): Int {
        return name.hashCode()
    }
}
