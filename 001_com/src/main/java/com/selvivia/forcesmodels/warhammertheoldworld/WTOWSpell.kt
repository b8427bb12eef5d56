/*
 * Gives a read-only view of a spell profile, and WTOWUpgrade creates it from spell-type profiles.
 * Each property searches the profile's characteristics by key on every access and caches nothing.
 * A missing characteristic or a null list gives an empty string.
 */
package com.selvivia.forcesmodels.warhammertheoldworld

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.Keys

class WTOWSpell(val profile: ProfileVO) {
    val id: String
        get() {
            return profile.id
        }
    val name: String
        get() {
            return profile.name
        }
    val number: String
        get() {
            // When names repeat, find takes the first matching characteristic.
            return profile.characteristics?.find { it.name == Keys.WarhammerTheOldWorld.Characteristics.numberKey }?.value() ?: ""
        }
    val type: String
        get() {
            return profile.characteristics?.find { it.name == Keys.WarhammerTheOldWorld.Characteristics.typeKey }?.value() ?: ""
        }
    val castingValue: String
        get() {
            return profile.characteristics?.find { it.name == Keys.WarhammerTheOldWorld.Characteristics.castingValueKey }?.value() ?: ""
        }
    val range: String
        get() {
            return profile.characteristics?.find { it.name == Keys.WarhammerTheOldWorld.Characteristics.spellRangeKey }?.value() ?: ""
        }
    val effect: String
        get() {
            return profile.characteristics?.find { it.name == Keys.WarhammerTheOldWorld.Characteristics.effectKey }?.value() ?: ""
        }
}
