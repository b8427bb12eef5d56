/*
 * Reads a weapon profile's characteristics once, at construction, into string fields, then builds
 * range and to-hit summary strings from them. The init block matches each characteristic by name
 * against fixed keys; unknown names are ignored and absent ones stay empty. The summary methods
 * read the public vars at call time, so any later assignment to them changes the summaries.
 */
package com.selvivia.forcesmodels.warhammer40k2e

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.Keys

class W40k2eWeapon(val profile: ProfileVO, val isMissile: Boolean) {

    var shortRange: String = ""
    var longRange: String = ""
    var shortToHit: String = ""
    var longToHit: String = ""
    var strength: String = ""
    var damage: String = ""
    var saveModifier: String = ""
    var armourPenetration: String = ""
    var blastArea: String = ""
    var special: String = ""

    /**
     * If a key appears more than once, the last value wins; a null characteristics list leaves
     * every field empty.
     */
    init {
        profile.characteristics?.forEach {
            when (it.name) {
                Keys.Warhammer40k2e.Characteristics.shortRangeKey -> shortRange = it.value()
                Keys.Warhammer40k2e.Characteristics.longRangeKey -> longRange = it.value()
                Keys.Warhammer40k2e.Characteristics.shortToHitKey -> shortToHit = it.value()
                Keys.Warhammer40k2e.Characteristics.longToHitKey -> longToHit = it.value()
                Keys.Warhammer40k2e.Characteristics.weaponStrengthKey -> strength = it.value()
                Keys.Warhammer40k2e.Characteristics.damageKey -> damage = it.value()
                Keys.Warhammer40k2e.Characteristics.saveModifierKey -> saveModifier = it.value()
                Keys.Warhammer40k2e.Characteristics.armourPenetrationKey -> armourPenetration = it.value()
                Keys.Warhammer40k2e.Characteristics.blastAreaKey -> blastArea = it.value()
                Keys.Warhammer40k2e.Characteristics.specialKey -> special = it.value()
            }
        }
    }

    val id: String
        get() = profile.id
    val name: String
        get() = profile.name

    fun rangeSummary(): String {
        // Missile weapons report their blast area in place of ranges, even when that is empty.
        return if (isMissile) {
            blastArea
        } else {
            // With both ranges set, "12" and "24" give "12 / 24"; with one empty the other is
            // returned, long preferred; both empty gives an empty string.
            if (shortRange.isNotEmpty() && longRange.isNotEmpty()) {
                "$shortRange / $longRange"
            } else {
                longRange.ifEmpty { shortRange }
            }
        }
    }

    fun toHitSummary(): String {
        // Missiles have no to-hit summary; otherwise the same short/long joining rule as
        // rangeSummary applies.
        return if (isMissile) {
            ""
        } else if (shortToHit.isNotEmpty() && longToHit.isNotEmpty()) {
            "$shortToHit / $longToHit"
        } else {
            longToHit.ifEmpty { shortToHit }
        }
    }
}
