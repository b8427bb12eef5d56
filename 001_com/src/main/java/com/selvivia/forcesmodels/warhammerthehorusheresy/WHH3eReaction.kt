/*
 * Wraps a reaction profile. On every access, each text getter searches the characteristics for the
 * first entry with that exact name, and a missing list or entry yields null.
 */
package com.selvivia.forcesmodels.warhammerthehorusheresy

import com.selvivia.bsparse.vo.ProfileVO

data class WHH3eReaction(val profile: ProfileVO) {

    val name: String get() = profile.name
    val summary: String? get() = profile.characteristics?.firstOrNull { it.name == "Summary" }?.value()
    val trigger: String? get() = profile.characteristics?.firstOrNull { it.name == "Trigger" }?.value()
    val cost: String? get() = profile.characteristics?.firstOrNull { it.name == "Cost" }?.value()
    val target: String? get() = profile.characteristics?.firstOrNull { it.name == "Target" }?.value()
    val process: String? get() = profile.characteristics?.firstOrNull { it.name == "Process" }?.value()

    /**
     * Equality and hashCode are overridden to use name alone. Two reactions with the same name but
     * different text therefore compare equal, and a set keeps only one of them.
     */
    override fun equals(other: Any?): Boolean {
        return other is WHH3eReaction &&
                this.name == other.name
    }

    override fun hashCode(): Int {
        return name.hashCode()
    }
}
