/*
 * Wraps a parsed profile as an Old World weapon. Each stat is looked up by characteristic name on
 * every access, and the range text decides whether the weapon is melee or ranged.
 */
package com.selvivia.forcesmodels.warhammertheoldworld

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.Keys

class WTOWWeapon(val profile: ProfileVO) {
    /**
     * Starts at 1 in init, and nothing in this class changes it.
     */
    var count: Int

    init {
        count = 1
    }

    val id: String
        get() = profile.id

    val name: String
        get() = profile.name

    val range: String
        get() {
            // Takes the first characteristic whose name equals the range key. A null
            // characteristic list or no match both give an empty string, which isMelee treats as
            // melee.
            return profile.characteristics?.firstOrNull{ it.name == Keys.WarhammerTheOldWorld.Characteristics.rangeKey }?.value() ?: ""
        }

    val strength: String
        get() {
            return profile.characteristics?.firstOrNull{ it.name == Keys.WarhammerTheOldWorld.Characteristics.strengthKey }?.value() ?: ""
        }

    val armourPiercing: String
        get() {
            return profile.characteristics?.firstOrNull{ it.name == Keys.WarhammerTheOldWorld.Characteristics.armourPiercingKey }?.value() ?: ""
        }

    val specialRules: String
        get() {
            return profile.characteristics?.firstOrNull{ it.name == Keys.WarhammerTheOldWorld.Characteristics.specialRulesKey }?.value() ?: ""
        }

    val notes: String
        get() {
            return profile.characteristics?.firstOrNull{ it.name == Keys.WarhammerTheOldWorld.Characteristics.notesKey }?.value() ?: ""
        }

    // No range, "combat" or "-" means a melee weapon
    fun isMelee(): Boolean {
        // The range is looked up again on each comparison. "Combat" and "COMBAT" also count,
        // because only the lowercase form is compared.
        return if (this.range.isEmpty() || this.range.lowercase() == "combat" || this.range == "-") true else false
    }
    /**
     * Every weapon is exactly one of melee or ranged.
     */
    fun isRanged(): Boolean { return !isMelee() }
}
