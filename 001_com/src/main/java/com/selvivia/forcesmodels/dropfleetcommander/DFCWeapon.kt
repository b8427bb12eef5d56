/*
 * Wraps a parsed profile as a weapon by copying its characteristic values into string fields once,
 * at construction. Each characteristic is matched by name against a fixed set of keys, and names
 * that match no key are ignored. If the profile has no characteristics, all six string fields stay
 * empty.
 */
package com.selvivia.forcesmodels.dropfleetcommander

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.Keys

class DFCWeapon(val profile: ProfileVO) {
    var arc: String = ""
    var attacks: String = ""
    var lock: String = ""
    var damage: String = ""
    var type: String = ""
    var special: String = ""
    /**
     * The id and name are read from the profile on every access, not copied.
     */
    val id get() = profile.id
    val name get() = profile.name

    init {
        profile.characteristics?.forEach {
            when (it.name) {
                Keys.DropfleetCommander.Characteristics.arcKey -> {
                    arc = it.value()
                }
                // The scan value fills arc only while arc is still blank. An arc characteristic
                // therefore wins in either order, because it overwrites an earlier scan value and
                // a later scan value is skipped.
                Keys.DropfleetCommander.Characteristics.scanKey -> {
                    if (arc.isBlank()) {
                        arc = it.value()
                    }
                }
                Keys.DropfleetCommander.Characteristics.attacksKey -> {
                    attacks = it.value()
                }
                Keys.DropfleetCommander.Characteristics.lockKey -> {
                    lock = it.value()
                }
                Keys.DropfleetCommander.Characteristics.damageKey -> {
                    damage = it.value()
                }
                Keys.DropfleetCommander.Characteristics.typeKey -> {
                    type = it.value()
                }
                Keys.DropfleetCommander.Characteristics.specialKey -> {
                    special = it.value()
                }
            }
        }
    }
}
